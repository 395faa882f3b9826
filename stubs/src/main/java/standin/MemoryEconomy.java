/* Stand-in of a server economy plug-in behind Vault: balances in cents, kept in memory. */
package standin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.OfflinePlayer;

public final class MemoryEconomy implements Economy {
    private final Map<UUID, Long> cents = new HashMap<>();

    @Override
    public String getName() {
        return "StandInEconomy";
    }

    @Override
    public int fractionalDigits() {
        return 2;
    }

    @Override
    public double getBalance(OfflinePlayer player) {
        return cents.getOrDefault(player.getUniqueId(), 0L) / 100.0;
    }

    public void setBalance(UUID player, double amount) {
        cents.put(player, Math.round(amount * 100));
    }

    @Override
    public EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        // Amounts round to whole cents, so withdrawing 0.004 removes nothing and succeeds;
        // negative or over-balance amounts fail and leave the balance unchanged.
        long value = Math.round(amount * 100);
        long balance = cents.getOrDefault(player.getUniqueId(), 0L);
        if (value < 0 || value > balance)
            return new EconomyResponse(amount, balance / 100.0, EconomyResponse.ResponseType.FAILURE, "Insufficient funds");
        cents.put(player.getUniqueId(), balance - value);
        return new EconomyResponse(amount, (balance - value) / 100.0, EconomyResponse.ResponseType.SUCCESS, null);
    }

    @Override
    public EconomyResponse depositPlayer(OfflinePlayer player, double amount) {
        long value = Math.round(amount * 100);
        if (value < 0)
            return new EconomyResponse(amount, getBalance(player), EconomyResponse.ResponseType.FAILURE, "Negative amount");
        long balance = cents.merge(player.getUniqueId(), value, Long::sum);
        return new EconomyResponse(amount, balance / 100.0, EconomyResponse.ResponseType.SUCCESS, null);
    }
}
