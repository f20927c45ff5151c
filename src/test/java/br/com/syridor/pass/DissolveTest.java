/*
 * Checks that the Dissolve curves clamp their input: outgoing goes from 1 to 0, and shade is .04
 * at the midpoint and 0 outside the range. Also checks the reveal delay values returned for the
 * given inputs.
 */
package br.com.syridor.pass;

import static org.junit.Assert.assertEquals;

import br.com.soldador.tv.Dissolve;

import org.junit.Test;

public class DissolveTest {
    @Test
    public void curvesAreClampedAndTheRevealDelayCapped() {
        assertEquals(1f, Dissolve.outgoing(-1f), 0f);
        assertEquals(.5f, Dissolve.outgoing(.5f), 1e-6f);
        assertEquals(0f, Dissolve.outgoing(2f), 1e-6f);
        assertEquals(.04f, Dissolve.shade(.5f), 1e-6f);
        assertEquals(0f, Dissolve.shade(-1f), 0f);
        assertEquals(0f, Dissolve.shade(1.5f), 1e-6f);
        // Expected results for a zero second argument and for a non-zero one.
        assertEquals(117L, Dissolve.revealDelayMs(100_000_000L, 0));
        assertEquals(267L, Dissolve.revealDelayMs(300_000_000L, 0));
        assertEquals(17L, Dissolve.revealDelayMs(0, 50_000_000L));
    }
}
