/*
 * Checks that a DistributionStartSession command reports the type distributionStartSession and
 * shows that type in its toString.
 */
package app.distribution;

import org.junit.Test;

import command.Command;

import static org.junit.Assert.assertEquals;

public class DistributionTest {
    @Test
    public void distributionStartSession() {
        Command command = new DistributionStartSession();
        assertEquals("distributionStartSession", command.getType());
        assertEquals("Command(distributionStartSession)", command.toString());
    }
}
