/*
 * Runs in the background for each intent it handles. It asks Firebase for the current messaging
 * token and, on success, registers it with DeviceClient.RegisterDevice. onHandleIntent returns
 * before the token arrives.
 */
package corp.csnet.nl.kerkomroep.notifications;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

public class NotificationIntent extends IntentService {

    public NotificationIntent() {
        super("NotificationIntent");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SendtokenToAppServer();
    }

    private void SendtokenToAppServer(){
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
            Log.i("SendRegistration", "Send token to the app server");

            // A null token is skipped, so no registration is sent.
            if(token != null) {
                DeviceClient.RegisterDevice(token);
            }
        });
    }
}
