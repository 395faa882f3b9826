/*
 * Joins the credit wallet to the server economy through Vault. connect() returns null when no
 * Vault plugin or no Economy service is present, so the wallet hides its bank buttons; otherwise
 * it returns a WalletBridge whose provider moves whole cents for the player's UUID, limited by the
 * bank-transfer-limit setting.
 */
package com.caltalin.market;

import com.caltalin.market.core.Money;
import com.caltalin.market.core.WalletBridge;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.plugin.RegisteredServiceProvider;

final class VaultBridge {
    private VaultBridge() {
    }

    static WalletBridge connect(ForgeMarketPlugin plugin) {
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return null;
        RegisteredServiceProvider<Economy> registration =
                plugin.getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) return null;
        Economy economy = registration.getProvider();
        return new WalletBridge(plugin.market(), new WalletBridge.Provider() {
            @Override
            public String name() {
                return economy.getName();
            }

            @Override
            public int fractionalDigits() {
                return economy.fractionalDigits();
            }

            @Override
            public boolean deposit(String player, long amount) {
                return economy.depositPlayer(Bukkit.getOfflinePlayer(UUID.fromString(player)),
                        amount / 100.0).transactionSuccess();
            }

            @Override
            public boolean withdraw(String player, long amount) {
                return economy.withdrawPlayer(Bukkit.getOfflinePlayer(UUID.fromString(player)),
                        amount / 100.0).transactionSuccess();
            }
        }, Money.parse(plugin.getConfig().getString("bank-transfer-limit", "10000.00")));
    }
}
