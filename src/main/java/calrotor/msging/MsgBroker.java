/*
 * Static registry that routes a list of strings to the receiver stored under an address; adding a
 * receiver for an existing address replaces it, and messages to unknown addresses are dropped.
 */
package calrotor.msging;

import java.util.ArrayList;
import java.util.Hashtable;

public class MsgBroker {

    private static Hashtable<String,MsgReceiver> receivers=new Hashtable<String,MsgReceiver>();

    public static void addReceiver(String addr, MsgReceiver rec) {
        receivers.put(addr,rec);
    }

    public static void removeReceiver(String addr) {
        receivers.remove(addr);
    }

    public static void send(String addr, ArrayList<String> data) {
        MsgReceiver cb=receivers.get(addr);
        if (cb!=null) cb.onMsgReceived(data);
    }

}
