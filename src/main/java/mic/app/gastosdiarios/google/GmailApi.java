/*
 * The mail is built on a worker thread in MIME form, either a plain text body or a multipart with
 * the attachment file, then Base64url-encoded and posted as JSON to the send endpoint with the
 * account's bearer token. Success or failure is posted back to the base screen's final message, so
 * the user always ends on a close button.
 */
package mic.app.gastosdiarios.google;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import mic.app.gastosdiarios.R;

/**
 * Sends the mail stored in the preferences mail_subject, mail_body, mail_attachment and
 * mail_send_to (the signed-in account when empty) from the signed-in Google account, through the
 * Gmail REST interface at the address in the preference "url_gmail".
 */
public class GmailApi extends GoogleAccountActivity {

    private static final String TAG = "GMAIL_API";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentConnection(R.drawable.gmail, R.string.database_gmail);

        // An empty preference means no attachment; the file name line is then hidden.
        String attachment = preferences.getString("mail_attachment", "");
        textFileName.setText(new File(attachment).getName());
        textFileName.setVisibility(attachment.isEmpty() ? View.GONE : View.VISIBLE);
        textMessage.setText(R.string.message_progress_07);
    }

    @Override
    protected void execute(GoogleSignInAccount account) {
        textEmail.setText(account.getEmail());
        // The request and the file read run off the UI thread.
        new Thread(() -> send(account)).start();
    }

    private void send(GoogleSignInAccount account) {
        String sendTo = preferences.getString("mail_send_to", "");
        // An empty "mail_send_to" sends the mail to the account itself.
        String to = sendTo.isEmpty() ? account.getEmail() : sendTo;
        try {
            // The send endpoint takes the whole message in a "raw" field, encoded with the
            // URL-safe alphabet and with no line breaks.
            JSONObject json = new JSONObject().put("raw", Base64.encodeToString(createMessage(account.getEmail(), to),
                    Base64.URL_SAFE | Base64.NO_WRAP));

            // Base address from the preference "url_gmail", with the public Gmail host as default.
            String url = preferences.getString("url_gmail", "https://gmail.googleapis.com") + "/gmail/v1/users/me/messages/send";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setReadTimeout(30000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", "Bearer " + account.getIdToken());
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // Error responses come on the error stream, which may be null, so the body falls back
            // to an empty string.
            InputStream answer = code < 300 ? connection.getInputStream() : connection.getErrorStream();
            String response = answer != null ? read(answer) : "";
            connection.disconnect();
            // Thrown after disconnecting so onError shows the status and the server's text.
            if (code >= 300) throw new IOException("HTTP " + code + ": " + response);

            Log.i(TAG, "sent: " + response);
            // The success message ends with the recipient's address.
            runOnUiThread(() -> showMessageFinal(func.getstr(R.string.message_mail_sent) + to));
        } catch (IOException | JSONException e) {
            onError(e);
        }
    }

    // An RFC 822 message: the body, and the attachment when there is one.
    private byte[] createMessage(String from, String to) throws IOException {
        String subject = preferences.getString("mail_subject", "");
        String body = preferences.getString("mail_body", "");
        String attachment = preferences.getString("mail_attachment", "");
        String boundary = UUID.randomUUID().toString();

        StringBuilder mail = new StringBuilder()
                .append("From: ").append(from).append("\r\n")
                .append("To: ").append(to).append("\r\n")
                .append("Subject: ").append(subject.matches("\\p{ASCII}*") ? subject
                        : "=?UTF-8?B?" + Base64.encodeToString(subject.getBytes("UTF-8"), Base64.NO_WRAP) + "?=").append("\r\n")
                .append("MIME-Version: 1.0\r\n");
        // The body is Base64 with CRLF line breaks, so any UTF-8 text survives and no line gets
        // too long.
        String text = "Content-Type: text/plain; charset=UTF-8\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.encodeToString(body.getBytes("UTF-8"), Base64.CRLF) + "\r\n";

        // Without an attachment the text part headers follow the top headers directly, making a
        // single-part message.
        if (attachment.isEmpty()) {
            mail.append(text);
        } else {
            File file = new File(attachment);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The whole attachment is read into memory before encoding.
            try (InputStream in = new FileInputStream(file)) {
                copy(in, content);
            }
            // The multipart holds the text part, then the attachment part named after the file,
            // and ends with the boundary followed by two dashes.
            mail.append("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n")
                    .append("--").append(boundary).append("\r\n").append(text)
                    .append("--").append(boundary).append("\r\n")
                    .append("Content-Type: application/octet-stream; name=\"").append(file.getName()).append("\"\r\n")
                    .append("Content-Disposition: attachment; filename=\"").append(file.getName()).append("\"\r\n")
                    .append("Content-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.encodeToString(content.toByteArray(), Base64.CRLF)).append("\r\n")
                    .append("--").append(boundary).append("--\r\n");
        }
        return mail.toString().getBytes("UTF-8");
    }
}
