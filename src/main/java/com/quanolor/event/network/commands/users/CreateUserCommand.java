/*
 * Registers a new user account with the web service and reports the outcome through a
 * ResultReceiver. The command is Parcelable, so the four account fields and the receiver travel
 * through a Parcel in the order writeToParcel writes them and CREATOR reads them back. When run
 * online, it posts the fields as a form, stores the returned user id and access token on success,
 * and sends RESULT_OK. A server-reported error, any exception, or running offline each yield
 * RESULT_EXCEPTION instead.
 */
package com.quanolor.event.network.commands.users;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.quanolor.event.R;
import com.quanolor.event.network.JsonServiceCommand;
import com.quanolor.event.store.Storage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CreateUserCommand extends JsonServiceCommand {

    public static final String KEY_LOGINS = "KEY_LOGINS";
    /**
     * Bundle keys for the server's error_code and error_text. Only the server-error path attaches
     * them, so their absence marks an exception or offline failure.
     */
    public static final String KEY_ERR_CODE = "KEY_ERR_CODE";
    public static final String KEY_ERR_TEXT = "KEY_ERR_TEXT";
    
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    
    private ResultReceiver resultReceiver;

    public CreateUserCommand(String email, String password, String firstName,
            String lastName, ResultReceiver resultReceiver) {
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.resultReceiver = resultReceiver;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in the same order createFromParcel reads them; reordering either side
        // would swap values such as email and password.
        dest.writeString(email);
        dest.writeString(password);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeParcelable(resultReceiver, flags);
    }

    @Override
    protected String getApiPath() {
        return null;
    }

    @Override
    protected void executeOnline(Context context) {
        
        Uri.Builder builder = getUriBuilder(context);
        // Appended after the base URI, so the request path ends in users/register.
        builder.appendPath("users");
        builder.appendPath("register");
        // The account details go in a form body, so the password stays out of the URL and its logs.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("first_name", firstName));
        params.add(new BasicNameValuePair("last_name", lastName));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("app_id", context.getResources().getString(R.string.access_key)));
        
        try {
            JSONObject json = getJsonObject(formPost(builder.toString(), params));
            log.d("%s resp received", getClass().getSimpleName());
            // isNull is true for both a missing key and a JSON null, so success needs both error
            // fields absent or null; a response holding only error_code still takes the error
            // branch.
            if (json.isNull("error_code") && json.isNull("error_text")){
                // getString throws if user_id or access_token is missing, which lands in the catch
                // and reports RESULT_EXCEPTION with no bundle.
                Storage.saveUserIdInPreference(json.getString("user_id"), context);
                Storage.saveTokenInPreference(json.getString("access_token"), context);
                sendResult(resultReceiver, RESULT_OK); 
            } else {
                // optString yields an empty string for a missing key, so a response with only
                // error_text sends an empty KEY_ERR_CODE.
                String errCode = json.optString("error_code");
                String errText = json.optString("error_text");
                Bundle bundle = new Bundle();
                bundle.putString(KEY_ERR_CODE, errCode);
                bundle.putString(KEY_ERR_TEXT, errText);                
                sendResult(resultReceiver, RESULT_EXCEPTION, bundle);
            }
        } catch (Exception e) {
            sendResult(resultReceiver, RESULT_EXCEPTION);
        }
    }

    @Override
    protected void executeOffline(Context context) {
        // No registration is attempted without a connection; the receiver gets the failure result
        // with no error bundle.
        sendResult(resultReceiver, RESULT_EXCEPTION);
    }

    public static final Parcelable.Creator<CreateUserCommand> CREATOR
            = new Parcelable.Creator<CreateUserCommand>() {
        public CreateUserCommand[] newArray(int size) {
            return new CreateUserCommand[size];
        }

        public CreateUserCommand createFromParcel(Parcel in) {
            // Reads email, password, first name, last name, then the receiver, matching the
            // constructor's parameter order; the class loader lets the receiver's class be
            // resolved.
            return new CreateUserCommand(in.readString(),
                                         in.readString(),      
                                         in.readString(), 
                                         in.readString(),
                                         (ResultReceiver)in.readParcelable(CreateUserCommand.class.getClassLoader()));
        }

    };
}
