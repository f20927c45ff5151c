package br.com.syridor.pass;

import static br.com.syridor.pass.Fixture.await;
import static br.com.syridor.pass.Fixture.field;
import static br.com.syridor.pass.Fixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    @Before
    public void server() throws Exception {
        Fixture.startServer();
    }

    @Test
    public void registersShowsTheCodeAndShowsThePanelOncePaired() throws Exception {
        PassActivity display = Fixture.launch().get();
        LinearLayout pairBox = field(display, "pairBox");
        assertEquals("Vincule esta TV", ((TextView) pairBox.getChildAt(0)).getText().toString());
        await(() -> !text(display, "pairCode").equals("—"));
        assertFalse(PassMonitorService.preferences(display).getString("token", "").isEmpty());
        assertEquals("No painel Orbis Fila, abra Telas e digite este código.", text(display, "pairHint"));
        Fixture.panel("pair", text(display, "pairCode"), "{}");
        await(() -> pairBox.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, Fixture.<View>field(display, "numberBox").getVisibility());
    }
}
