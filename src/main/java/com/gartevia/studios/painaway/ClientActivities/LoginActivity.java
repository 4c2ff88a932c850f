/*
 * Runs the sign-in screen. Users can log in with email and password, register a new account, sign
 * in through Facebook, or ask for a password-reset email. Every button routes through onClick,
 * which either checks the form and starts an async Backendless call, or switches the screen
 * between login mode and sign-up mode by toggling view visibility. Each success path hands the
 * user to UserData.saveUserData, dismisses its progress dialog and opens MainActivity. Each
 * failure path logs out of Backendless and then toasts an error. Facebook results only arrive if
 * onActivityResult forwards them to the shared callbackManager.
 */
package com.gartevia.studios.painaway.ClientActivities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.gartevia.studios.painaway.Data.DataFetcher;
import com.gartevia.studios.painaway.Data.NotifData;
import com.gartevia.studios.painaway.Data.UserData;
import com.gartevia.studios.painaway.R;
import com.gartevia.studios.painaway.Utils.LocaleHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shared between loginWithFacebook, which registers the LoginManager callback on it, and
     * onActivityResult, which feeds it the activity results. It must exist before either runs.
     */
    private CallbackManager callbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        // Created before intializeView wires the buttons, so a tap on the Facebook card can never
        // find this field null.
        callbackManager = CallbackManager.Factory.create();
        intializeView();
        // Runs once per creation of the screen, before any login attempt.
        NotifData.clearNotifData(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground. goToMainActivity calls it again just before
        // leaving.
        DataFetcher.updateNotificationConfiguration(getApplicationContext());
    }

    private void intializeView(){
        String copyrightClear = "\u00a9 ";
        TextView copyright = findViewById(R.id.splash_copyright);
        copyright.setText(copyrightClear + Calendar.getInstance().get(Calendar.YEAR) + " Example Apps");
        TextView appVersion = findViewById(R.id.splash_app_version);
        // The version label is the app name resource with a fixed version string appended.
        String version = getResources().getString(R.string.app_name) + " 3.6.0";
        appVersion.setText(version);
        final View intro = findViewById(R.id.splash_intro);
        // The handler is created on the main thread, so both runnables touch views on the UI
        // thread. The background appears 2200 ms after setup and the intro 200 ms later, 2400 ms
        // in total.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.splash_intro_bg).setVisibility(View.VISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        intro.setVisibility(View.VISIBLE);

                    }
                },200);
            }
        }, 2200);

        // All six clickable views share this activity as their listener, and onClick tells them
        // apart by view id.
        findViewById(R.id.cardLogin).setOnClickListener(this);
        findViewById(R.id.cardFacebook).setOnClickListener(this);
        findViewById(R.id.cardRegister).setOnClickListener(this);
        findViewById(R.id.cardSignUp).setOnClickListener(this);
        findViewById(R.id.button_register_back).setOnClickListener(this);
        findViewById(R.id.button_login_forgot_password).setOnClickListener(this);
    }


    private void goToMainActivity(){
        DataFetcher.updateNotificationConfiguration(getApplicationContext());
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Together with finish() below, this keeps the login screen out of the back stack, so Back
        // from MainActivity does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Sign-up mode is detected by the sign-up card being visible. In that mode Back restores
        // login mode instead of leaving. The visibility changes match the button_register_back
        // case in onClick, so both must change together.
        if(findViewById(R.id.cardSignUp).getVisibility() == View.VISIBLE){
            EditText emailInput = findViewById(R.id.username_input);
            emailInput.clearComposingText();
            EditText passwordInput = findViewById(R.id.password_input);
            passwordInput.clearComposingText();

            findViewById(R.id.cardLogin).setVisibility(View.VISIBLE);
            findViewById(R.id.button_login_forgot_password).setVisibility(View.VISIBLE);
            findViewById(R.id.cardFacebook).setVisibility(View.VISIBLE);
            findViewById(R.id.cardRegister).setVisibility(View.VISIBLE);
            findViewById(R.id.cardSignUp).setVisibility(View.GONE);
            findViewById(R.id.button_register_back).setVisibility(View.GONE);
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the ids registered in intializeView. Any other id falls through
        // and does nothing.
        switch (v.getId()) {
            case R.id.cardLogin:
                // The email is trimmed but the password is not. A password of only spaces is
                // therefore non-empty and passes the check below.
                String username = ((EditText)findViewById(R.id.username_input)).getText().toString().trim();
                String password = ((EditText)findViewById(R.id.password_input)).getText().toString();
                // Checks run in order and only the first failure is shown. For example, "ab" with
                // an empty password reports the bad email, not the empty password. The "@" test is
                // the only format check, so " a@b " trims to "a@b" and is accepted.
                if(username.isEmpty()){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_no_email_toast), Toast.LENGTH_SHORT).show();
                } else if(!username.contains("@")){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_email_invalid_retry), Toast.LENGTH_SHORT).show();
                } else if(password.isEmpty()){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_no_password_toast), Toast.LENGTH_SHORT).show();
                } else{
                    login(username, password);
                }
                break;

            case R.id.button_register_back:
                ((EditText)findViewById(R.id.username_input)).clearComposingText();
                ((EditText)findViewById(R.id.password_input)).clearComposingText();

                findViewById(R.id.cardLogin).setVisibility(View.VISIBLE);
                findViewById(R.id.button_login_forgot_password).setVisibility(View.VISIBLE);
                findViewById(R.id.cardFacebook).setVisibility(View.VISIBLE);
                findViewById(R.id.cardRegister).setVisibility(View.VISIBLE);
                findViewById(R.id.cardSignUp).setVisibility(View.GONE);
                findViewById(R.id.button_register_back).setVisibility(View.GONE);
                break;

            case R.id.cardFacebook:
                AccessToken fbToken = AccessToken.getCurrentAccessToken();
                // A missing or expired token needs the full Facebook login flow. A still-valid
                // token goes straight to Backendless with a dialog made here.
                if (fbToken == null || fbToken.isExpired()) {
                    loginWithFacebook();
                }else{
                    // This dialog is not cancelable, so connectFacebookToBackendless must dismiss
                    // it on every path.
                    ProgressDialog fbLoading = new ProgressDialog(LoginActivity.this);
                    fbLoading.setCancelable(false);
                    fbLoading.setMessage(getResources().getString(R.string.login_loading));
                    fbLoading.show();
                    connectFacebookToBackendless(fbToken, fbLoading);
                }
                break;

            case R.id.cardRegister:
                ((EditText)findViewById(R.id.username_input)).clearComposingText();
                ((EditText)findViewById(R.id.password_input)).clearComposingText();

                findViewById(R.id.cardLogin).setVisibility(View.GONE);
                findViewById(R.id.button_login_forgot_password).setVisibility(View.GONE);
                findViewById(R.id.cardFacebook).setVisibility(View.GONE);
                findViewById(R.id.cardRegister).setVisibility(View.GONE);

                findViewById(R.id.cardSignUp).setVisibility(View.VISIBLE);
                findViewById(R.id.button_register_back).setVisibility(View.VISIBLE);
                break;

            case R.id.cardSignUp:
                // These reuse the username and password variables declared in the cardLogin case.
                // Java gives all cases of a switch one shared scope.
                username = ((EditText)findViewById(R.id.username_input)).getText().toString().trim();
                password = ((EditText)findViewById(R.id.password_input)).getText().toString();
                if(username.isEmpty()){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_no_email_toast), Toast.LENGTH_SHORT).show();
                } else if(!username.contains("@")){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_email_invalid_retry), Toast.LENGTH_SHORT).show();
                } else if(password.isEmpty()){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_no_password_toast), Toast.LENGTH_SHORT).show();
                } else{
                    // Uses exactly the same checks and messages as the login case.
                    signUp(username, password);
                }
                break;

            case R.id.button_login_forgot_password:
                passwordDialog();
                break;
        }
    }

    private void login(final String loginEmail, final String loginPassword){
        final ProgressDialog loginLoading = new ProgressDialog(LoginActivity.this);
        loginLoading.setCancelable(false);
        loginLoading.setMessage(getResources().getString(R.string.login_loading));
        loginLoading.show();
        // The trailing true asks Backendless to keep the user logged in between launches.
        Backendless.UserService.login(loginEmail, loginPassword, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(BackendlessUser user) {
                // A null user counts as failure. The non-cancelable dialog is dismissed on both
                // branches.
                if (user != null) {
                    UserData.saveUserData(LoginActivity.this, user);
                    loginLoading.dismiss();
                    goToMainActivity();
                } else {
                    loginLoading.dismiss();
                    Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG);
                    toast.show();
                }
            }

            @Override
            public void handleFault(final BackendlessFault fault) {
                // On a login fault the Backendless session is ended before reporting the error.
                // Both outcomes of the logout dismiss the dialog.
                Backendless.UserService.logout(new AsyncCallback<Void>() {
                    @Override
                    public void handleResponse(Void response) {
                        loginLoading.dismiss();
                        // Shows the original login fault, not anything from the logout.
                        Toast toast = Toast.makeText(LoginActivity.this, fault.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }

                    @Override
                    public void handleFault(BackendlessFault error) {
                        loginLoading.dismiss();
                        // When the logout itself fails, its own error message replaces the login
                        // fault.
                        Toast toast = Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }, true);
    }

    private void signUp(final String registerEmail, final String registerPassword){
        final ProgressDialog registerLoading = new ProgressDialog(LoginActivity.this);
        registerLoading.setCancelable(false);
        registerLoading.setMessage(getResources().getString(R.string.login_loading));
        registerLoading.show();

        // Only email and password are set on the new user before it is sent to register.
        BackendlessUser user = new BackendlessUser();
        user.setEmail(registerEmail);
        user.setPassword(registerPassword);

        Backendless.UserService.register(user, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(final BackendlessUser createdUser){
                if (createdUser != null){
                    // The registered user is saved, then login is called with the same
                    // credentials. That call shows its own progress dialog and ends in
                    // MainActivity. This dialog is dismissed first so the two do not overlap.
                    UserData.saveUserData(LoginActivity.this, createdUser);
                    registerLoading.dismiss();
                    login(registerEmail, registerPassword);
                } else {
                    registerLoading.dismiss();
                    Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
            @Override
            public void handleFault(final BackendlessFault fault) {
                Backendless.UserService.logout(new AsyncCallback<Void>() {
                    @Override
                    public void handleResponse(Void response) {
                        registerLoading.dismiss();
                        Toast toast = Toast.makeText(LoginActivity.this, fault.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }

                    @Override
                    public void handleFault(BackendlessFault error) {
                        registerLoading.dismiss();
                        Toast toast = Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        });
    }

    private void loginWithFacebook(){
        final ProgressDialog fbLoading = new ProgressDialog(LoginActivity.this);
        fbLoading.setCancelable(false);
        fbLoading.setMessage(getResources().getString(R.string.login_loading));
        fbLoading.show();

        // The callback is registered on callbackManager before logIn starts the flow. Each of
        // onSuccess, onCancel and onError must end by dismissing fbLoading or passing it on.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                GraphRequest request = GraphRequest.newMeRequest(
                        loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {
                                // The Graph "me" request only sets the order of steps: the JSON it
                                // returns is not read, and the token from the login result is what
                                // goes to Backendless.
                                connectFacebookToBackendless(loginResult.getAccessToken(), fbLoading);
                            }
                        });
                request.executeAsync();
            }

            @Override
            public void onCancel() {
                fbLoading.dismiss();
            }

            @Override
            public void onError(FacebookException e) {
                fbLoading.dismiss();
                Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.error), Toast.LENGTH_LONG);
                toast.show();
            }
        });
        // Requests public_profile and email. The outcome comes back through onActivityResult to
        // callbackManager, which then calls the callback registered above.
        LoginManager.getInstance().logIn(this, Arrays.asList("public_profile", "email"));
    }

    private void connectFacebookToBackendless(final AccessToken fbToken, final ProgressDialog fbLoading){
        // Keys are Facebook field names and values are Backendless user property names.
        Map<String, String> facebookFieldsMappings = new HashMap<>();
        facebookFieldsMappings.put( "name", "name" );
        facebookFieldsMappings.put( "email", "email" );
        facebookFieldsMappings.put("id", "fbId" );

        // Swaps the Facebook access token for a Backendless user, filling user properties through
        // the mapping above. The true keeps the session across launches.
        Backendless.UserService.loginWithOAuth2("facebook", fbToken.getToken(), facebookFieldsMappings, new AsyncCallback<BackendlessUser>() {
            @Override
            public void handleResponse(final BackendlessUser user){
                UserData.saveUserData(LoginActivity.this, user);
                // The null check comes first so isEmpty is never called on null. A user who
                // already has a profile image skips the extra save.
                if (UserData.getProfileImageUrl(LoginActivity.this) == null || UserData.getProfileImageUrl(LoginActivity.this).isEmpty()){
                    // Built from the fbId read back after saving the user. For example, an id of
                    // 123 gives graph.facebook.com/123/picture?type=large.
                    String imageUrl = "https://graph.facebook.com/" + UserData.getUserFbId(LoginActivity.this) + "/picture?type=large";
                    user.setProperty("profileImageUrl", imageUrl);
                    Backendless.Data.of(BackendlessUser.class).save(user, new AsyncCallback<BackendlessUser>() {
                        @Override
                        public void handleResponse(BackendlessUser savedUser) {
                            UserData.saveUserData(LoginActivity.this, savedUser);
                            fbLoading.dismiss();
                            goToMainActivity();
                        }
                        // A failed image save still goes on to MainActivity. The user saved above
                        // is kept, just without the new image URL.
                        @Override
                        public void handleFault(BackendlessFault fault) {
                            fbLoading.dismiss();
                            goToMainActivity();
                        }
                    });
                }else{
                    fbLoading.dismiss();
                    goToMainActivity();
                }
            }
            @Override
            public void handleFault(final BackendlessFault fault) {
                // Follows the same fault pattern as login: log out, then toast the login fault, or
                // the logout error if the logout also fails.
                Backendless.UserService.logout(new AsyncCallback<Void>() {
                    @Override
                    public void handleResponse(Void response) {
                        fbLoading.dismiss();
                        Toast toast = Toast.makeText(LoginActivity.this, fault.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }

                    @Override
                    public void handleFault(BackendlessFault error) {
                        fbLoading.dismiss();
                        Toast toast = Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });
            }
        }, true);
    }

    private void passwordDialog(){
        // Builds the dialog from a custom layout and shows it before looking up its buttons. The
        // buttons live in the inflated view, not in the activity.
        AlertDialog.Builder mDialogBuilder = new android.app.AlertDialog.Builder(this);
        View mView = getLayoutInflater().inflate(R.layout.dialog_reset_password, null);
        mDialogBuilder.setView(mView);
        final AlertDialog dialogResetPassword = mDialogBuilder.create();
        dialogResetPassword.show();

        Button okButton = mView.findViewById(R.id.ok);
        Button cancelButton = mView.findViewById(R.id.cancel);
        final EditText clientEmail = mView.findViewById(R.id.email_text);

        okButton.setText(getResources().getString(R.string.button_submit));
        okButton.setTextColor(getResources().getColor(R.color.black));
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final String mail = clientEmail.getText().toString();
                // Applies only the empty and "@" checks. Unlike the login form, the text here is
                // not trimmed.
                if(mail.isEmpty() || !mail.contains("@")){
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_email_invalid_retry), Toast.LENGTH_SHORT).show();
                }else{
                    dialogResetPassword.dismiss();

                    final ProgressDialog loading = new ProgressDialog(LoginActivity.this);
                    loading.setCancelable(false);
                    loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    loading.setMessage(getResources().getString(R.string.login_loading));
                    loading.show();

                    // The entry dialog is already closed at this point. Only the non-cancelable
                    // progress dialog stays up until the reset call answers.
                    Backendless.UserService.restorePassword(mail, new AsyncCallback<Void>() {
                        public void handleResponse( Void response ) {
                            dialogResetPassword.dismiss();
                            loading.dismiss();
                            Toast toast = Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_help_email_sent), Toast.LENGTH_LONG);
                            toast.show();
                        }
                        public void handleFault( BackendlessFault fault ) {
                            loading.dismiss();
                            Toast.makeText(LoginActivity.this, fault.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
        cancelButton.setTextColor(getResources().getColor(R.color.black));
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialogResetPassword.dismiss();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without this forwarding the Facebook callbacks never run, and the non-cancelable
        // progress dialog from loginWithFacebook is never dismissed.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // The base context goes through LocaleHelper before the activity attaches it. Resources
        // read later, such as the toast strings, come from that context.
        super.attachBaseContext(LocaleHelper.updateBaseContextLocale(base));
    }
}
