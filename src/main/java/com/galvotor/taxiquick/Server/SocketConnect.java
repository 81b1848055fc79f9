/*
 * Keeps one shared socket.io Socket in a static field so screens can hand it over and reuse it.
 * disconnectAndClear disconnects it, removes all its listeners and nulls the field, and does
 * nothing when none is set.
 */
package com.galvotor.taxiquick.Server;

import io.socket.client.Socket;

public class SocketConnect {

    private static Socket socketInstance;

    public static void set_Socket(Socket socket){
        socketInstance = socket;

    }

    public static Socket getSocket(){
        return socketInstance;
    }

    public static void disconnectAndClear() {
        if (socketInstance != null) {
            socketInstance.disconnect();
            socketInstance.off();
            socketInstance = null;
        }
    }
}
