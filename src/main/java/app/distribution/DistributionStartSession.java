/*
 * Command subclass whose only behavior is reporting the type "distributionStartSession".
 */
package app.distribution;

import command.Command;

public class DistributionStartSession extends Command {
    @Override
    public String getType() {
        return "distributionStartSession";
    }
}
