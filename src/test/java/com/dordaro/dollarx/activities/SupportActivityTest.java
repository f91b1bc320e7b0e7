/*
 * Drives SupportActivity for a signed-in user. A message is sent only when name and message are
 * both filled, it reaches the backend with the session email, and the form is then cleared. On
 * failure it is kept and a toast appears. The screen also checks the email and copy-to-clipboard
 * contacts and the back button.
 */
package com.dordaro.dollarx.activities;

import static org.junit.Assert.*;

import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.dordaro.dollarx.AppTest;
import com.dordaro.dollarx.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class SupportActivityTest extends AppTest {

    private SupportActivity support;

    @Before
    public void open() throws Exception {
        // The sent message carries the saved session email, so a session is needed before the
        // screen opens.
        signedIn();
        support = Robolectric.buildActivity(SupportActivity.class).setup().get();
    }

    private TextView view(int id) { return support.findViewById(id); }

    @Test
    public void sendsFilledMessageOnly() {
        view(R.id.edit_desc_support).setText("Minha transferência não chegou");
        view(R.id.button_support).performClick();
        view(R.id.edit_desc_support).setText("");
        view(R.id.edit_name_support).setText("Ana");
        view(R.id.button_support).performClick();
        // Neither click with an empty field may show the progress dialog that a send would open.
        assertNull(ShadowDialog.getLatestDialog()); // nothing sent while a field is empty

        view(R.id.edit_desc_support).setText("Minha transferência não chegou");
        view(R.id.button_support).performClick();
        // Waits for both the backend recording the message and the screen clearing the name field,
        // since the answer arrives asynchronously.
        waitFor(() -> backend.supportMessages().size() == 1 && view(R.id.edit_name_support).length() == 0);
        assertEquals(Map.of("name", "Ana", "message", "Minha transferência não chegou", "email", EMAIL), backend.supportMessages().get(0));
        // The message field is cleared along with the name.
        assertEquals("", view(R.id.edit_desc_support).getText().toString());
    }

    @Test
    public void failedSendKeepsTheMessageAndSaysSo() throws Exception {
        view(R.id.edit_name_support).setText("Ana");
        view(R.id.edit_desc_support).setText("Oi");
        for (int status : new int[]{0, 500}) { // no network, then an error status
            // Status 0 gives no listener at all. countDown lets the 500 answer go out at once.
            backendFails(status).countDown();
            // Resetting toasts makes the wait depend on this round's toast, not the previous one.
            ShadowToast.reset();
            view(R.id.button_support).performClick();
            waitForToast(string(R.string.server_err));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // Both fields still hold what was typed, so the user can send again.
            assertEquals("Ana Oi", view(R.id.edit_name_support).getText() + " " + view(R.id.edit_desc_support).getText());
        }
    }

    @Test
    public void contactsAndBack() {
        view(R.id.textview_email).performClick();
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The email contact opens a SENDTO intent with the support address and the subject
        // "Contato".
        assertEquals("mailto:support@mail.example?subject=Contato", mail.getDataString());

        view(R.id.textview_whats).performClick();
        assertEquals("Copiado!", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) support.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard must hold exactly the text shown in textview_whats.
        assertEquals(view(R.id.textview_whats).getText().toString(), clip.getPrimaryClip().getItemAt(0).getText().toString());

        support.findViewById(R.id.back_button).performClick();
        assertTrue(support.isFinishing());
    }
}
