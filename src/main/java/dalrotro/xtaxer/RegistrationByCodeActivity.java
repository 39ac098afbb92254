/*
 * Runs a two-step registration screen: the user types a phone number, which is sent as a
 * RegisterByCodeRequest, and on an accepted reply the same field is reused to collect a code sent
 * as a RegisterByCodeAcceptRequest. Each request is turned into JSON by Gson and passed to
 * CommandHandler.sendCmd on a background AsyncTask. Replies come back through CommandParser to
 * ReceiverHandler, which sends them to the matching process method on the main thread. The handler
 * registered in onCreate must be removed through shutdown before the activity goes away.
 */
package dalrotro.xtaxer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dranodor.core.network.CommandHandler;
import com.dranodor.core.network.CommandParser;
import com.dranodor.core.network.commands.CtMessage;
import com.dranodor.core.network.commands.RegisterByCodeAcceptRequest;
import com.dranodor.core.network.commands.RegisterByCodeAcceptResponse;
import com.dranodor.core.network.commands.RegisterByCodeRequest;
import com.dranodor.core.network.commands.RegisterByCodeResponse;
import com.dranodor.core.utils.Log;
import com.google.gson.Gson;

import dalrotro.xtaxer.ui.ErrorDialogActivity;
import dalrotro.xtaxer.ui.SuccessDialogActivity;
import dalrotro.xtaxer.utils.LocaleManager;

public class RegistrationByCodeActivity extends Activity {

    private final String TAG = RegistrationByCodeActivity.class.getSimpleName();

    private TextView txtInfo;
    /**
     * One input field serves both steps; showPhoneRequest and showCodeRequest clear it and swap
     * the hint, and which of btnRegister or btnConfirm is visible tells which step is active.
     */
    private EditText txtPhoneCode;

    private LinearLayout layoutRegControlls;
    private LinearLayout layoutProg;

    private Button btnRegister;
    private Button btnConfirm;

    /**
     * Created with the no-argument Handler constructor while the activity is built on the main
     * thread, so handleMessage runs there and may touch views.
     */
    private ReceiverHandler handler = new ReceiverHandler();

    @Override
    protected void attachBaseContext(Context base) {
        // getString calls later in this class read from the context returned here.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.registration_by_code);

        txtInfo = findViewById(R.id.label_info);
        txtPhoneCode = findViewById(R.id.txt_phone_code);
        layoutRegControlls = findViewById(R.id.layout_reg_controlls);
        layoutProg = findViewById(R.id.layout_prog);
        btnRegister = findViewById(R.id.btn_register) ;
        btnConfirm = findViewById(R.id.btn_register_confirm);

        // The screen always starts at the phone-number step.
        showPhoneRequest();

        // Responses to both requests come back through this handler as MSG_REGISTRATION_BY_CODE
        // and MSG_REGISTRATION_ACCEPT_BY_CODE. The registration must be removed again in
        // shutdown(), or the parser keeps a reference to this activity after it is gone.
        CommandParser.setRegCmdHandler(handler);
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");

        // The handler is removed before super.onBackPressed ends the activity, so no reply is
        // delivered during teardown.
        shutdown();

        super.onBackPressed();

        setResult(RESULT_CANCELED);

        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

        // On back, cancel or success paths shutdown has already run, so removeRegCmdHandler is
        // called a second time here.
        shutdown();

        super.onDestroy();

        finish();
    }

    private void shutdown(){
        Log.d(TAG, "shutdown()");
        CommandParser.removeRegCmdHandler();
    }

    public void btnCancelClick(View view) {
        Log.d(TAG, "click cancel");

        // The result is set before finish so the calling activity receives RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        shutdown();

        finish();
    }

    private void showProgress() {
        layoutProg.setVisibility(View.VISIBLE);
        // Hiding the controls while a request is pending keeps the user from sending a second
        // request before the reply arrives.
        layoutRegControlls.setVisibility(View.GONE);
        txtInfo.setText(getString(R.string.txt_registering));
    }

    private void showPhoneRequest() {
        layoutProg.setVisibility(View.GONE);

        layoutRegControlls.setVisibility(View.VISIBLE);
        txtInfo.setText(getString(R.string.txt_reg_info_code));
        txtPhoneCode.setText("");
        txtPhoneCode.setHint("phone number");

        btnRegister.setVisibility(View.VISIBLE);
        btnConfirm.setVisibility(View.GONE);
    }

    private void showCodeRequest() {
        layoutProg.setVisibility(View.GONE);

        layoutRegControlls.setVisibility(View.VISIBLE);
        txtInfo.setText(getString(R.string.txt_reg_enter_code));
        txtPhoneCode.setText("");
        txtPhoneCode.setHint("code");

        btnRegister.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.VISIBLE);
    }

    public void makeRegitration(View view) {
        Log.d(TAG, "click make registration");

        String phoneNum = txtPhoneCode.getText().toString();

        // Only an empty field is refused with a toast; a value of spaces alone is not empty and is
        // sent as is.
        if(!TextUtils.isEmpty(phoneNum)) {
            showProgress();

            Log.d(TAG, String.format("registration for phone num = %s", phoneNum));

            RegisterByCodeRequest request = new RegisterByCodeRequest();
            request.TEL = phoneNum;

            SendCmdTask task = new SendCmdTask();
            // A new task is made per click because an AsyncTask instance can be executed only
            // once.
            task.execute(request);
        }
        else{
            Toast.makeText(this, "enter phone num", Toast.LENGTH_SHORT).show();
        }
    }

    public void makeRegitrationAccept(View view) {
        Log.d(TAG, "click accept registration");

        String code = txtPhoneCode.getText().toString();

        if(!TextUtils.isEmpty(code)) {
            showProgress();

            Log.d(TAG, "registration accept by code");

            RegisterByCodeAcceptRequest request = new RegisterByCodeAcceptRequest();
            // The confirmation code goes in the DTMF field, while the phone number went in TEL.
            request.DTMF = code;

            SendCmdTask task = new SendCmdTask();
            task.execute(request);
        }
        else{
            Toast.makeText(this, "enter code", Toast.LENGTH_SHORT).show();
        }
    }

    private void processRegistrationByCode(RegisterByCodeResponse response){
        Log.d(TAG, "RegisterByCodeResponse received");

        // ERROR 0 means the number was taken and a code is expected, ERROR 1 ends registration at
        // once as a success, and any other value, for example 2, shows an error and returns to
        // phone entry.
        if(response.ERROR==0){
            showCodeRequest();

        }
        else if(response.ERROR==1) {
            // The dialog activity is started before finish, so it appears once this screen closes.
            showSuccessDialog(response.getStatus(this, response.ERROR));

            shutdown();

            setResult(RESULT_OK);

            finish();
        }
        else{
            showErrorDialog(response.getStatus(this, response.ERROR));

            showPhoneRequest();
        }
    }

    private void processRegistrationAcceptByCode(RegisterByCodeAcceptResponse response){
        Log.d(TAG, "RegisterByCodeAcceptResponse received");

        // Here only ERROR 0 is success; on failure the user goes back to the phone step rather
        // than the code step and must start over.
        if(response.ERROR==0) {
            showSuccessDialog(response.getStatus(this, response.ERROR));

            shutdown();

            setResult(RESULT_OK);

            finish();
        }
        else{
            showErrorDialog(response.getStatus(this, response.ERROR));

            showPhoneRequest();
        }
    }

    private void showSuccessDialog(String msg){
        // The status text is passed to the dialog activity in a Bundle under its EXTRA_INFO key.
        Intent intent = new Intent(this, SuccessDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(SuccessDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    private void showErrorDialog(String msg){
        Intent intent = new Intent(this, ErrorDialogActivity.class);
        Bundle b = new Bundle();
        b.putString(ErrorDialogActivity.EXTRA_INFO, msg);
        intent.putExtras(b);
        startActivity(intent);
    }

    private class ReceiverHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // The message code decides the cast of msg.obj, so MSG_REGISTRATION_BY_CODE must
            // carry a RegisterByCodeResponse and MSG_REGISTRATION_ACCEPT_BY_CODE a
            // RegisterByCodeAcceptResponse. Any other code is
            // ignored.
            switch(msg.what) {
                // registration by code response
                case CommandParser.MSG_REGISTRATION_BY_CODE:
                    // A wrong object type under this code would throw ClassCastException on the
                    // main thread.
                    processRegistrationByCode((RegisterByCodeResponse)msg.obj);
                    break;

                // registration accept by code response
                case CommandParser.MSG_REGISTRATION_ACCEPT_BY_CODE:
                    processRegistrationAcceptByCode((RegisterByCodeAcceptResponse)msg.obj);
                    break;
            }
        }
    }

    /**
     * The task returns nothing and has no completion callback, so the only sign that a request was
     * handled is a later message to ReceiverHandler.
     */
    private class SendCmdTask extends AsyncTask<CtMessage, Void, Void> {

        @Override
        protected Void doInBackground(CtMessage... msg) {
            Gson gson = new Gson();
            // Only the first argument is sent; Gson uses field names as JSON keys by default, so
            // TEL or DTMF appear as keys in the command string.
            String strCmd = gson.toJson(msg[0]);
            // sendCmd runs on the background thread, keeping network work off the main thread.
            CommandHandler.sendCmd(strCmd);

            return null;
        }
    }
}
