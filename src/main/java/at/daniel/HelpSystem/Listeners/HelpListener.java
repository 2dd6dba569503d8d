/*
 * Catches each command a player types and, when the server has no help topic for its label and
 * HelpSuggestion is on, cancels it so the server never runs it and answers with the plugin's
 * suggestions instead.
 */
package at.daniel.HelpSystem.Listeners;

import at.daniel.HelpSystem.Main;
import at.daniel.HelpSystem.Commands.command_help;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class HelpListener implements Listener
{
    private Main plugin;

    public HelpListener(Main plugin)
    {
        this.plugin = plugin;
        // onEnable runs again on /reloadhelp: the listener of the last run goes first
        HandlerList.unregisterAll(plugin);
        Bukkit.getPluginManager().registerEvents(this, plugin);
    }

    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent e)
    {
        // The label is the first word after the slash, e.g. "/hel foo bar" gives "hel"; a bare "/"
        // gives an empty label.
        String label = e.getMessage().substring(1).split(" ")[0];
        if(Bukkit.getHelpMap().getHelpTopic("/" + label) == null && plugin.HelpSuggestion)
        {
            e.setCancelled(true);
            command_help.sendHelp(e.getPlayer(), label);
        }
    }
}
