/*
 * Callback that MsgBroker.send invokes with the data sent to the receiver's address.
 */
package calrotor.msging;

import java.util.ArrayList;

public interface MsgReceiver {
    public void onMsgReceived(ArrayList<String> data);
}
