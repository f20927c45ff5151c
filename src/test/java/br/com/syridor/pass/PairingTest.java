/*
 * Tests how the display pairs with the panel. An unpaired display registers, shows its code and
 * hides the pairing box once paired. A stale or removed token leads to a new registration with a
 * new token and code. An overdue account shows the account hint and keeps the token. A stopped
 * server shows the disconnected status and the no-communication hint. Changes to server state are
 * undone in finally blocks, so later tests find it as they expect.
 */
package br.com.syridor.pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest extends Fixture {
    @Test
    public void registersShowsTheCodeAndShowsThePanelOncePaired() throws Exception {
        PassActivity display = Fixture.launch().get();
        LinearLayout pairBox = field(display, "pairBox");
        assertEquals("Vincule esta TV", ((TextView) pairBox.getChildAt(0)).getText().toString());
        // The code shows "—" until registration returns one.
        await(() -> !text(display, "pairCode").equals("—"));
        assertFalse(PassMonitorService.preferences(display).getString("token", "").isEmpty());
        assertEquals("No painel Orbis Fila, abra Telas e digite este código.", text(display, "pairHint"));
        // Pairing from the panel with the code on screen is what hides the pairing box.
        Fixture.panel("pair", text(display, "pairCode"), "{}");
        await(() -> pairBox.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, Fixture.<View>field(display, "numberBox").getVisibility());
    }

    @Test
    public void unknownOrRemovedTokenRegistersAgain() throws Exception {
        SharedPreferences preferences = PassMonitorService.preferences(org.robolectric.RuntimeEnvironment.getApplication());
        // The server does not know this token, so the display must register again and replace it.
        preferences.edit().putString("token", "stale").commit();
        PassActivity display = Fixture.launch().get();
        await(() -> !text(display, "pairCode").equals("—"));
        String token = preferences.getString("token", ""), code = text(display, "pairCode");
        assertNotEquals("stale", token);
        // Removing the TV from the panel makes the display register again, with a code and token
        // different from the first ones.
        Fixture.panel("remove", code, "{}");
        await(() -> !text(display, "pairCode").equals(code) && !text(display, "pairCode").equals("—"));
        assertNotEquals(token, preferences.getString("token", ""));
    }

    @Test
    public void unpaidAccountShowsTheHintAndKeepsTheToken() throws Exception {
        String code = Fixture.pairedTv();
        SharedPreferences preferences = PassMonitorService.preferences(org.robolectric.RuntimeEnvironment.getApplication());
        String token = preferences.getString("token", "");
        // Account state on the server is not tied to one TV, so it is set back to active in
        // finally.
        Fixture.post("/panel/account", "{\"state\":\"overdue\"}".getBytes(StandardCharsets.UTF_8));
        try {
            PassActivity display = Fixture.launch().get();
            await(() -> text(display, "pairHint").equals("Consulte a situação da conta no painel Orbis."));
            assertEquals(token, preferences.getString("token", ""));
            assertEquals(View.VISIBLE, Fixture.<View>field(display, "pairBox").getVisibility());
        } finally {
            Fixture.post("/panel/account", "{\"state\":\"active\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void otherFailuresShowTheDisconnectedState() throws Exception {
        Fixture.pairedTv();
        PassActivity paired = Fixture.launch().get();
        await(() -> text(paired, "status").equals("●  Fila sincronizada"));
        // Stopping the server makes the running display report "Sem conexão".
        Fixture.stopServer();
        try {
            await(() -> text(paired, "status").equals("●  Sem conexão"));
            // Clearing preferences removes the token, so the second display starts on the pairing
            // screen and shows the no-communication hint.
            PassMonitorService.preferences(paired).edit().clear().commit();
            PassActivity pairing = Fixture.launch().get();
            await(() -> text(pairing, "pairHint").equals("Sem comunicação. Verifique a internet da TV."));
        } finally {
            Fixture.startServer();
        }
    }
}
