/*
 * Tells the user that a company has no free cars and offers to phone it or continue the order.
 * onCreate reads the company id from the intent and looks up the company. init fills the text and
 * shows the buttons for phone numbers that are set. A phone tap runs makeCall, which places the
 * call only if CALL_PHONE is already granted; otherwise it runs requestCallPermission, and
 * onRequestPermissionsResult handles the answer. On a refusal it shows a dialog that closes the
 * screen.
 */
package dalrotro.xtaxer.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.dranodor.core.companies.Company;
import com.dranodor.core.companies.CompanyManager;
import com.dranodor.core.utils.Log;
import com.dranodor.core.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dalrotro.xtaxer.R;
import dalrotro.xtaxer.utils.LocaleManager;

/**
 * Shown when the company has no available cars: offers its phone numbers and a continue button
 * that returns RESULT_OK to the caller, with the company id when the company is known.
 */
public class OrderTaxiByCall extends Activity {

    /**
     * One key serves both ways: it carries the company id in the starting intent and in the result
     * that click_continue sends back.
     */
    public static final String EXTRA_CMP_ID = "$compid";

    public final String TAG = OrderTaxiByCall.class.getSimpleName();
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only on results
     * that carry this same code.
     */
    private final int REQUEST_PERMISSIONS = 10000;

    private Company company = null;

    private TextView txtDescription;
    private Button btnCallPhone1, btnCallPhone2;

    /**
     * One timestamp is shared by all three click handlers, so a quick tap on one button also
     * blocks a quick tap on another. It starts at 0 and is set from elapsedRealtime after each
     * accepted click.
     */
    private long lastClickTime = 0;
    /**
     * Kept so that an older explanation snackbar can be dismissed before a new one is made, and
     * dismissed again when the permission is refused.
     */
    private Snackbar mSnackbar;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context through LocaleManager so the strings loaded below follow the
        // app's chosen locale.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.order_by_call);

        // A missing EXTRA_CMP_ID reads as 0. The company field stays null when the lookup finds
        // nothing, and init and click_continue check for that.
        int compId = getIntent().getExtras().getInt(EXTRA_CMP_ID);
        company = CompanyManager.getById(compId);

        txtDescription = findViewById(R.id.txt_description);
        btnCallPhone1 = findViewById(R.id.btn_phone1);
        btnCallPhone2 = findViewById(R.id.btn_phone2);

        // Runs only after the three views are found, because init writes to all of them.
        init();
    }

    private void init() {
        if (company != null) {
            // The same string resource is formatted with the company name as its argument when a
            // company is known, and used plain otherwise.
            txtDescription.setText(getString(R.string.msg_err_no_availabe_cars, company.getName()));
        } else {
            txtDescription.setText(getString(R.string.msg_err_no_availabe_cars));
        }

        // Each phone button is made visible only for a non-null, non-empty number, so a tap on it
        // implies a known company with that number.
        String phone1 = company != null ? company.getPhone1() : null;
        if (phone1 != null && !phone1.equals("")) {
            btnCallPhone1.setVisibility(View.VISIBLE);
            btnCallPhone1.setText(phone1);
        }

        String phone2 = company != null ? company.getPhone2() : null;
        if (phone2 != null && !phone2.equals("")) {
            btnCallPhone2.setVisibility(View.VISIBLE);
            btnCallPhone2.setText(phone2);
        }
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed()");
        super.onBackPressed();
        // finish is called again after super.onBackPressed, so the screen closes and no result is
        // set.
        finish();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        finish();
    }

    public void click_btnBack(View view) {
        Log.d(TAG, "click_btnBack()");
        finish();
    }

    public void click_callPhone1(View view) {
        Log.d(TAG, "click call phone1");
        // The tap is ignored when Utils.isDoubleClick judges it too close to the last accepted
        // click.
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            // Reached only from a visible button, which init shows only when the company and this
            // phone number exist.
            makeCall(company.getPhone1());
        }
    }

    public void click_callPhone2(View view) {
        Log.d(TAG, "click call phone2");
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            makeCall(company.getPhone2());
        }
    }

    public void click_continue(View view) {
        Log.d(TAG, "click continue");
        if (!Utils.isDoubleClick(lastClickTime)) {
            lastClickTime = SystemClock.elapsedRealtime();
            Intent intent = new Intent();
            // Without a known company no id goes back, and the caller keeps the order's company.
            if (company != null) intent.putExtra(EXTRA_CMP_ID, company.getId());
            // RESULT_OK goes back even without a company, so the caller continues the order in
            // both cases.
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void makeCall(String number)
    {
        // An empty number does nothing: no call is made and no permission is asked for.
        if (!number.equals("")) {
            String uri = "tel://" + number;
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

            // ACTION_CALL dials at once and needs CALL_PHONE at runtime. When the permission is
            // missing, only the request is made and the call is dropped, so the user has to tap
            // the number again after granting.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestCallPermission();
            } else {
                startActivity(intent);
            }
        }
    }

    private void requestCallPermission() {
        Log.d(TAG, "checking permissions");
        // The request loop is written for a list, but this list holds only CALL_PHONE.
        String[] callPermissions = {
                Manifest.permission.CALL_PHONE
        };
        List<String> notGrantedPermissions = new ArrayList<String>();
        for (String permission: callPermissions) {
            if (ContextCompat.checkSelfPermission(this,permission) != PackageManager.PERMISSION_GRANTED) {
                Log.w(TAG, permission + " is not granted!");
                notGrantedPermissions.add(permission);
            }
        }

        if (notGrantedPermissions.size() > 0) {
            // Once any permission asks for a rationale the flag stays true. With the one
            // permission here it simply equals that permission's
            // shouldShowRequestPermissionRationale.
            boolean explanationRequired = false;
            for (String permission: notGrantedPermissions) {
                if (explanationRequired || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    explanationRequired = true;
                } else {
                    explanationRequired = false;
                }
            }

            // When a rationale is wanted, a snackbar with an action that asks again is shown. The
            // system request below still runs in either case.
            if (explanationRequired) {
                Log.d(TAG, "explanation required...");
                if (mSnackbar != null && mSnackbar.isShown()) {
                    mSnackbar.dismiss();
                }
                // LENGTH_INDEFINITE keeps the snackbar until it is dismissed, here or when the
                // permission is refused.
                mSnackbar = Snackbar.make(findViewById(R.id.layout_container), getString(R.string.msg_grant_permission_call_phone), Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.title_enable_permission), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ActivityCompat.requestPermissions(OrderTaxiByCall.this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]),
                                        REQUEST_PERMISSIONS);
                            }
                        });
                mSnackbar.show();
            }
            Log.d(TAG, "requesting...");
            ActivityCompat.requestPermissions(this, notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]),
                    REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String arrPermissions[], int[] arrGrants) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                // Empty result arrays leave allGranted false, so they take the refusal path.
                boolean allGranted = arrGrants.length > 0;
                String notGrantedPermissions = "";
                for (int i = 0; i < arrPermissions.length; i++) {
                    allGranted = allGranted && arrGrants[i] == PackageManager.PERMISSION_GRANTED;
                    // Collects each refused permission name followed by a newline, for example
                    // CALL_PHONE plus a newline. This text fills the dialog message.
                    notGrantedPermissions += arrGrants[i] == PackageManager.PERMISSION_GRANTED ? "" : arrPermissions[i] + "\n";
                }
                if (allGranted) {
                    Log.d(TAG, String.format("Permission %s granted!", arrPermissions[0]));
                } else {
                    // An interrupted request brings empty arrays, so the whole list is named.
                    Log.e(TAG, String.format("Permission %s NOT granted! Exit.", Arrays.toString(arrPermissions)));
                    if (mSnackbar != null) {
                        mSnackbar.dismiss();
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(OrderTaxiByCall.this);
                    builder.setMessage("")
                            .setTitle(getString(android.R.string.dialog_alert_title))
                            .setMessage(getString(R.string.msg_please_grant_permissions_feature, notGrantedPermissions))
                            .setIcon(ContextCompat.getDrawable(this, android.R.drawable.ic_dialog_alert))
                            .setNegativeButton(getString(android.R.string.ok), new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    finish();
                                }
                            });
                    Dialog dialog = builder.create();
                    // With cancel and outside touch both turned off, the OK button is the only way
                    // out, and it finishes the activity.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        }
    }
}
