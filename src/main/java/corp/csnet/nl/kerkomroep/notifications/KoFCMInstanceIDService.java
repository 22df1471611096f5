/*
 * Passes each new messaging token from the Firebase refresh callback to
 * DeviceClient.RegisterDevice, so the server receives the current token with the followed
 * mountpoints.
 */
package corp.csnet.nl.kerkomroep.notifications;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

public class KoFCMInstanceIDService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d("OnNewToken", "Token received");

        SendRegistrationToAppServer(token);
    }

    void SendRegistrationToAppServer(String token){
        Log.i("SendRegistration", "Send registration to the app server");

        DeviceClient.RegisterDevice(token);
    }
}
