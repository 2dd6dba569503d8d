/*
 * Handles the reload command: a sender without helpsystem.reload gets only the no-permission text,
 * while any other sender gets a start message, a plugin reload and a finished message, in that
 * order.
 */
package at.daniel.HelpSystem.Commands;

import at.daniel.HelpSystem.Main;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class command_reloadhelp implements CommandExecutor
{
    private Main plugin;

    public command_reloadhelp(Main plugin)
    {
        this.plugin = plugin;
    }

    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        if(!sender.hasPermission("helpsystem.reload"))
        {
            sender.sendMessage(plugin.noperm);
            // Returning true even on denial keeps Bukkit from also printing the command's usage
            // text.
            return true;
        }
        sender.sendMessage(plugin.reloadMessageStart);
        // The finished message is read from the plugin only after the reload, so it already
        // carries the new config's text while the start message above still used the old one.
        plugin.reloadPlugin();
        sender.sendMessage(plugin.reloadMessageFinished);
        return true;
    }
}
