/*
 * Runs socket work for the DebugView on a background thread so the SWT UI thread never blocks.
 * Callers queue operation codes (start, read, stop) in a synchronized list, and run() executes
 * them one by one, in order. Results go to the view through the shared ViewRunnable, handed to
 * Display.asyncExec. The view then reads lastMessage or lastError. A session is startServer, then
 * readMessage once per expected message, then stopServer. setStoped ends the loop.
 */
package de.galdenia.prod.sunbow.cocoon.debug;

import de.galdenia.prod.sunbow.cocoon.CocoonPlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.widgets.Display;

/**
 * Controlls the socket.
 */
public class SocketControlerThread extends Thread {
    /**
     * Codes held in opperationQueue; run() dispatches on them.
     */
    private static final int OP_START_SERVER = 1;
    private static final int OP_READ_MESSAGE = 2;
    private static final int OP_STOP_SERVER = 3;

    private DebugView view = null;
    private Display display = null;
    private ViewRunnable viewRunnable = null;

    /**
     * Written by UI-side callers and drained by this thread, so it is wrapped in
     * Collections.synchronizedList.
     */
    private List opperationQueue = null;
    /**
     * Volatile so a flag set on the UI thread is seen by the loops that poll it here.
     */
    private volatile boolean canceled = false;
    private volatile boolean stoped = false;
    private String lastMessage = null;
    private String lastError = null;

    private volatile ServerSocket serverSocket = null;
    private Socket socket = null;
    private PrintWriter socketOut = null;
    private BufferedReader socketIn = null;
    private int socketServerPort = 5555;

    protected SocketControlerThread(DebugView view, Display display) {
        super("SocketControlerThread");
        this.view = view;
        this.display = display;
        this.viewRunnable = new ViewRunnable(view);
        opperationQueue = Collections.synchronizedList(new ArrayList());
    }

    public void run() {
        while (!stoped) {
            if (opperationQueue.size() > 0) {
                int nextOpperation = ((Integer) opperationQueue.remove(0)).intValue();
                // The flag is cleared before each operation, so a cancel only stops the operation
                // running when it was set. A cancel made while idle is lost.
                canceled = false;
                switch (nextOpperation) {
                case OP_START_SERVER:
                    startServerRun();
                    break;
                case OP_READ_MESSAGE:
                    readMessageRun();
                    break;
                case OP_STOP_SERVER:
                    stopServerRun();
                    break;
                default:
                    System.err.println("SocketControlerThread: no opperation set");
                    break;
                }
            } else {
                // With an empty queue, the thread checks again every 500 ms until setStoped is
                // called.
                try {
                    sleep(500);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    protected void cancelCurrentOpperation() {
        if (socket != null)
            sendMessage("<message><status>-1</status></message>" + (char) 0);
        canceled = true;
    }

    protected void setStoped() {
        stoped = true;
    }

    /**
     * Binds the server socket at once, so that it listens before the debug request leaves; the
     * thread accepts the connection. A stop still queued from the last session runs first.
     */
    protected void startServer() {
        // The wait polls every 100 ms until stopServerRun has cleared serverSocket. It gives up
        // waiting if this thread has died.
        while (serverSocket != null && isAlive()) {
            try {
                sleep(100);
            } catch (InterruptedException ex) {
            }
        }
        try {
            serverSocket = new ServerSocket(socketServerPort);
            // The 1000 ms accept timeout lets startServerRun check canceled about once a second.
            serverSocket.setSoTimeout(1000);
            opperationQueue.add(new Integer(OP_START_SERVER));
        } catch (IOException ex) {
            CocoonPlugin.log(ex);
        }
    }

    private void startServerRun() {
        try {
            while (!canceled) {
                try {
                    // Each SocketTimeoutException starts another accept, so the wait lasts until a
                    // client connects or the operation is cancelled.
                    socket = serverSocket.accept();
                    socket.setKeepAlive(true);
                    socket.setSoTimeout(1000);
                    socketOut = new PrintWriter(socket.getOutputStream(), true);
                    socketIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

                    // Only one connection is taken per start. After it, the operation ends and the
                    // server socket stays open until stopServerRun.
                    callViewMethod(ViewRunnable.OP_NEW_CONNECTION);
                    return;
                } catch (SocketTimeoutException ex) {
                }
            }
        }

        catch (Exception ex) {
            CocoonPlugin.log(ex);
        }
    }

    protected void readMessage() {
        opperationQueue.add(new Integer(OP_READ_MESSAGE));
    }

    private void readMessageRun() {
        try {
            // Waits up to about ten seconds for data before reporting an error to the view.
            if (isSocketReaderReady()) {
                StringBuffer msg = new StringBuffer();
                // With the 1000 ms socket read timeout, a gap in the data throws
                // SocketTimeoutException, an IOException, and is reported as a socket error.
                int c = socketIn.read();
                // a message ends with a null character or at the end of the stream
                while (!canceled && c != -1 && c != 0) {
                    msg.append((char) c);
                    c = socketIn.read();
                }
                // A cancel or the end of the stream still sends the partial text collected so far
                // as a message.
                lastMessage = msg.toString();
                callViewMethod(ViewRunnable.OP_NEW_MESSAGE);
            }

            else {
                lastError = "Error: Socket reader not ready!";
                callViewMethod(ViewRunnable.OP_SOCKET_ERROR);
            }
        }

        catch (IOException ex) {
            lastError = "Error: " + ex.getMessage();
            callViewMethod(ViewRunnable.OP_SOCKET_ERROR);
            CocoonPlugin.log(ex);
        }
    }

    protected String getLastMessage() {
        return lastMessage;
    }

    protected String getLastError() {
        return lastError;
    }

    /**
     * Writes straight from the calling thread, not through the queue. It needs a connection, since
     * socketOut is only set after accept.
     */
    protected void sendMessage(String message) {
        socketOut.print(message);
        socketOut.flush();
    }

    protected void stopServer() {
        opperationQueue.add(new Integer(OP_STOP_SERVER));
    }

    /**
     * Nulling serverSocket is what releases a startServer call waiting for the previous session to
     * stop.
     */
    private void stopServerRun() {
        try {
            if (socket != null) {
                socketOut.close();
                socketIn.close();
                socket.close();
                socket = null;
            }

            if (serverSocket != null) {
                serverSocket.close();
                serverSocket = null;
            }
        }

        catch (IOException ex) {
            CocoonPlugin.log(ex);
        }
    }

    /**
     * One ViewRunnable carries the code to the UI thread. Its run() dispatches to the matching
     * DebugView method.
     */
    private void callViewMethod(int opperation) {
        viewRunnable.setNextOpperation(opperation);
        display.asyncExec(viewRunnable);
    }

    private boolean isSocketReaderReady() {
        try {
            int i = 0;
            // The check runs up to 10 times at 1000 ms intervals: 10 polls of 1 s, about ten
            // seconds, before the final ready() check decides.
            while (!socketIn.ready() && i < 10) {
                try {
                    sleep(1000);
                } catch (InterruptedException ex) {
                }
                i++;
            }
            return socketIn.ready();
        }

        catch (IOException ex) {
            CocoonPlugin.log(ex);
            return false;
        }
    }

    public int getSocketServerPort() {
        return socketServerPort;
    }

    public void setSocketServerPort(int socketServerPort) {
        this.socketServerPort = socketServerPort;
    }
}
