/*
 * Handles the help command by gathering the command names declared by every enabled plugin,
 * narrowing them with a case-insensitive substring filter, and showing them twenty per page with a
 * header and a next-page hint. Players see only commands for which they hold the permission
 * help.<command>. Each player's list is cached in commandlist while their name is in cooldown, and
 * a scheduled task clears that entry 60 ticks after each rebuild. The console gets plain text
 * lines from a list rebuilt on every call, while players get clickable lines built from templates
 * held in Main. sendHelp uses the same per-player cache to suggest commands matching a fragment.
 */
package at.daniel.HelpSystem.Commands;

import at.daniel.HelpSystem.Main;
import at.daniel.HelpSystem.Utils.HelpMessages;
import at.daniel.HelpSystem.Utils.HelpPackets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Set in Main.onEnable as the executor for help; the instance holds only the plugin reference,
 * while the cache fields are static and shared with sendHelp.
 */
public class command_help implements CommandExecutor
{
    /**
     * Gives access to the message strings loaded by Main.setMessages and serves as the owner of
     * scheduled tasks.
     */
    private Main plugin;

    public command_help(Main plugin)
    {
        this.plugin = plugin;
    }


    /**
     * Sends the player their permitted commands whose names contain command, ignoring case, as
     * clickable suggestions. With no match, or with more than 60, it sends the configured
     * HelpMessage instead. Being static, it reaches the plugin through Main.getInstance(), which
     * onEnable sets before registering anything.
     */
    public static void sendHelp(final Player p, String command)
    {
        List<String> list = commandlist.get(p.getName());
        // The cached list is reused only when it exists and the player is still in cooldown;
        // otherwise the name is cleared from cooldown and the list is rebuilt below.
        if(list == null || !cooldown.contains(p.getName()))
        {
            cooldown.remove(p.getName());
            if(!cooldown.contains(p.getName()))
            {
                list = new ArrayList<String>();
                for (Plugin all : Bukkit.getServer().getPluginManager().getPlugins())
                {
                    if(all.isEnabled())
                    {
                        Map<String, Map<String, Object>> commands = all.getDescription().getCommands();
                        if(commands != null)
                        {
                            for (String cmd1 : commands.keySet())
                            {
                                // A command is listed only if the player holds help.<name>; for
                                // example, a plugin declaring spawn needs help.spawn.
                                String permission = "help." + cmd1;
                                if(p.hasPermission(permission))
                                {
                                    list.add(cmd1);
                                }
                            }
                        }
                    }
                }
                // Caching the list and adding the name to cooldown lets calls in the next 60 ticks
                // skip the rebuild. The delayed task then removes the name, so the next call sees
                // changed permissions or plugins.
                commandlist.put(p.getName(), list);
                cooldown.add(p.getName());
                Bukkit.getScheduler().scheduleSyncDelayedTask(Main.getInstance(), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        cooldown.remove(p.getName());
                    }
                }, 60L);
            }
        }
        int matches = 0;
        int x = 0;
        List<String> helps = new ArrayList<String>();
        // Matching is by case-insensitive substring, so the fragment "SP" matches both spawn and
        // setspawn.
        while (x < list.size())
        {
            String cmd = list.get(x);
            if(cmd.toLowerCase().contains(command.toLowerCase()))
            {
                helps.add(cmd);
                matches++;
            }
            x++;
        }

        if(matches == 0)
        {
            p.sendMessage(Main.getInstance().prefix + Main.getInstance().HelpMessage);
        }
        else if(matches > 60)
        {
            // More than 60 hits is treated like no hit, so a very short fragment gets the
            // not-found text instead of a long suggestion list.
            p.sendMessage(Main.getInstance().prefix + Main.getInstance().HelpMessage);
        }
        else
        {
            // The blank lines set the suggestion block apart from surrounding chat.
            p.sendMessage(" ");
            p.sendMessage(" ");
            p.sendMessage(Main.getInstance().CommandHelpSuggestion);
            HelpPackets.sendClickableMessages(p, helps);
            p.sendMessage(" ");
            p.sendMessage(" ");
        }
    }

    // Players whose cached command list is still fresh (cleared 60 ticks after a rebuild)
    static List<String> cooldown = new ArrayList<String>();
    /**
     * Per-player cache of permitted command names, keyed by player name; a rebuild replaces an
     * entry, and the expiry task leaves the entry in place.
     */
    static HashMap<String, List<String>> commandlist = new HashMap<String, List<String>>();

    /**
     * Holds the list built by the most recent console call.
     */
    static List<String> commandlistconsole = new ArrayList<String>();

    /**
     * Branches on sender type and argument count. No arguments shows page one, one numeric
     * argument selects a page, one non-numeric argument filters by name, and two arguments filter
     * and then select a page. Anything else, or an unparsable page in the two-argument form,
     * prints the usage through HelpMessages.sendHelp.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
    {
        // The console has no permission filter, and its list is rebuilt from all enabled plugins
        // on every call rather than cached.
        if(!(sender instanceof Player))
        {
            List<String> list = new ArrayList<String>();
            for (Plugin all : Bukkit.getServer().getPluginManager().getPlugins())
            {
                if(all.isEnabled())
                {
                    Map<String, Map<String, Object>> commands = all.getDescription().getCommands();
                    if(commands != null)
                    {
                        for (String command : commands.keySet())
                        {
                            list.add(command);
                        }
                    }
                }
            }
            commandlistconsole = list;
            if(args.length == 0)
            {
                sender.sendMessage(HelpMessages.formatHeader(1));
                // Page one shows at most 20 entries; reaching index 20 means more exist, so the
                // page-2 hint is sent instead of the 21st entry.
                for(int x = 0; x < list.size(); x++)
                {
                    if(x >= 20)
                    {
                        sender.sendMessage(HelpMessages.formatMessageNextPage(label, 2, ""));
                        break;
                    }
                    sender.sendMessage("§6/" + list.get(x));
                }
                return false;
            }
            if(args.length == 1)
            {
                try
                {
                    int page = Integer.parseInt(args[0]);
                    // Ceiling division by 20: 45 commands give (45+19)/20 = 3 pages and 40 give
                    // exactly 2, while an empty list gives 0, so any positive page is reported
                    // missing.
                    int maxpage = (list.size() + 19) / 20;
                    if(page > maxpage)
                    {
                        sender.sendMessage(plugin.PageNotFound);
                        return false;
                    }
                    // output refers to the same list object, so the removals below shrink that
                    // list itself.
                    List<String> output = list;
                    int offset = 20;
                    // Entries before the requested page are dropped from the front. Page 3 removes
                    // 40 entries, leaving the first entry of page 3 at index 0.
                    if(page > 1)
                    {
                        offset = (page * 20) - 20;
                    }
                    else
                    {
                        offset = 0;
                    }
                    for(int x = 0; x < offset; x++)
                    {
                        output.remove(0);
                    }

                    sender.sendMessage(HelpMessages.formatHeader(page));

                    // The loop ends in one of two ways. When every remaining entry has been
                    // printed, it returns at once and skips the next-page hint. When 20 have been
                    // printed and more remain, it breaks to the hint below.
                    for(int x = 0; ; x++)
                    {
                        if(x >= output.size())
                        {
                            return false;
                        }
                        int limit = 20;
                        if(output.size() < 20)
                        {
                            limit = output.size();
                        }
                        if(x >= limit)
                        {
                            break;
                        }
                        if(x >= 20)
                        {
                            break;
                        }
                        sender.sendMessage("§6/" + output.get(x));
                    }
                    if(page + 1 > maxpage)
                    {
                        return true;
                    }
                    else
                    {
                        sender.sendMessage(HelpMessages.formatMessageNextPage(label, page+1, ""));
                        return false;
                    }
                }
                catch(NumberFormatException ex)
                {
                    String pluginname = args[0];
                    int matches = 0;
                    sender.sendMessage(HelpMessages.formatHeader(1));
                    for(int x = 0; x < list.size(); x++)
                    {
                        String command = list.get(x);
                        if(command.toLowerCase().contains(pluginname.toLowerCase()))
                        {
                            if(matches >= 20)
                            {
                                sender.sendMessage(HelpMessages.formatMessageNextPage(label, 2, pluginname));
                                break;
                            }
                            sender.sendMessage("§6/" + list.get(x));
                            matches++;
                        }
                    }
                    if(matches == 0)
                    {
                        sender.sendMessage(HelpMessages.formatNoHelp(pluginname));
                    }
                    return false;
                }
            }
            if(args.length == 2)
            {
                String pluginname = args[0];
                try
                {
                    int page = Integer.parseInt(args[1]);
                    int maxpage = 0;
                    List<String> output = list;
                    // Non-matching names are removed in place, and x steps back after each removal
                    // because the next element shifts into the current index.
                    for(int x = 0; x < output.size(); x++)
                    {
                        if(!output.get(x).toLowerCase().contains(pluginname.toLowerCase()))
                        {
                            output.remove(x);
                            x--;
                        }
                    }
                    maxpage = (output.size() + 19) / 20;
                    // Page 0 is passed to the console as help <fragment>, which takes the
                    // one-argument path and shows the first page of matches.
                    if(page == 0)
                    {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "help " + pluginname);
                        return true;
                    }
                    if(page > maxpage)
                    {
                        sender.sendMessage(plugin.PageNotFound);
                        return false;
                    }
                    int offset = 20;
                    if(page > 1)
                    {
                        offset = (page * 20) - 20;
                    }
                    else
                    {
                        offset = 0;
                    }
                    for(int x = 0; x < offset; x++)
                    {
                        output.remove(0);
                    }

                    sender.sendMessage(HelpMessages.formatHeader(page));

                    for(int x = 0; ; x++)
                    {
                        if(x >= output.size())
                        {
                            return false;
                        }
                        int limit = 20;
                        if(output.size() < 20)
                        {
                            limit = output.size();
                        }
                        if(x >= limit)
                        {
                            break;
                        }
                        if(x >= 20)
                        {
                            break;
                        }
                        sender.sendMessage("§6/" + output.get(x));
                    }
                    if(page + 1 > maxpage)
                    {
                        return true;
                    }
                    else
                    {
                        sender.sendMessage(HelpMessages.formatMessageNextPage(label, page+1, pluginname));
                        return false;
                    }
                }
                catch(NumberFormatException ex)
                {
                    HelpMessages.sendHelp(sender);
                    return false;
                }
            }
            // Three or more arguments fall through to the usage text.
            HelpMessages.sendHelp(sender);
            return false;
        }
        Player p = (Player)sender;
        // A missing cache entry also clears the player's cooldown, so the rebuild below runs.
        List<String> list = commandlist.get(p.getName());
        if(list == null)
        {
            list = new ArrayList<String>();
            cooldown.remove(p.getName());
        }
        // Same rebuild as in sendHelp: only commands with a matching help.<name> permission are
        // kept.
        if(!cooldown.contains(p.getName()))
        {
            list = new ArrayList<String>();
            for (Plugin all : Bukkit.getServer().getPluginManager().getPlugins())
            {
                if(all.isEnabled())
                {
                    Map<String, Map<String, Object>> commands = all.getDescription().getCommands();
                    if(commands != null)
                    {
                        for (String command : commands.keySet())
                        {
                            String permission = "help." + command;
                            if(p.hasPermission(permission))
                            {
                                list.add(command);
                            }
                        }
                    }
                }
            }
            commandlist.put(p.getName(), list);
            cooldown.add(p.getName());
            // The delayed task runs on the main thread 60 ticks later and removes only the name;
            // the list stays in commandlist until the next rebuild replaces it.
            Bukkit.getScheduler().scheduleSyncDelayedTask(plugin, new Runnable()
            {
                @Override
                public void run()
                {
                    cooldown.remove(p.getName());
                }
            }, 60L);
        }
        if(args.length == 0)
        {
            p.sendMessage(HelpMessages.formatHeader(1));
            for(int x = 0; x < list.size(); x++)
            {
                if(x >= 20)
                {
                    p.sendMessage(HelpMessages.formatMessageNextPage(label, 2, ""));
                    break;
                }
                // Each entry is sent as a clickable line. The text, function and hover templates
                // each receive the command name through HelpMessages.formatCommand, and the last
                // argument is the command with a leading slash.
                HelpPackets.sendClickableMessage(p, HelpMessages.formatCommand(plugin.CommandLineText, list.get(x)), HelpMessages.formatCommand(plugin.CommandLineFunction, list.get(x)), HelpMessages.formatCommand(plugin.CommandLineHover, list.get(x)), "/" + list.get(x));
            }
            return false;
        }
        if(args.length == 1)
        {
            try
            {
                int page = Integer.parseInt(args[0]);
                int maxpage = (list.size() + 19) / 20;
                if(page > maxpage)
                {
                    p.sendMessage(plugin.prefix + plugin.PageNotFound);
                    return false;
                }
                // Working on a copy keeps the cached list intact while leading entries are removed
                // for paging.
                List<String> output = new ArrayList<String>(list);
                int offset = 20;
                if(page > 1)
                {
                    offset = (page * 20) - 20;
                }
                else
                {
                    offset = 0;
                }
                for(int x = 0; x < offset; x++)
                {
                    output.remove(0);
                }

                p.sendMessage(HelpMessages.formatHeader(page));

                for(int x = 0; ; x++)
                {
                    if(x >= output.size())
                    {
                        return false;
                    }
                    int limit = 20;
                    if(output.size() < 20)
                    {
                        limit = output.size();
                    }
                    if(x >= limit)
                    {
                        break;
                    }
                    if(x >= 20)
                    {
                        break;
                    }
                    HelpPackets.sendClickableMessage(p, HelpMessages.formatCommand(plugin.CommandLineText, output.get(x)), HelpMessages.formatCommand(plugin.CommandLineFunction, output.get(x)), HelpMessages.formatCommand(plugin.CommandLineHover, output.get(x)), "/" + output.get(x));
                }
                if(page + 1 > maxpage)
                {
                    return true;
                }
                else
                {
                    p.sendMessage(HelpMessages.formatMessageNextPage(label, page+1, ""));
                    return false;
                }
            }
            catch(NumberFormatException ex)
            {
                String pluginname = args[0];
                int matches = 0;
                p.sendMessage(HelpMessages.formatHeader(1));
                for(int x = 0; x < list.size(); x++)
                {
                    String command = list.get(x);
                    if(command.toLowerCase().contains(pluginname.toLowerCase()))
                    {
                        if(matches >= 20)
                        {
                            p.sendMessage(HelpMessages.formatMessageNextPage(label, 2, pluginname));
                            break;
                        }
                        HelpPackets.sendClickableMessage(p, HelpMessages.formatCommand(plugin.CommandLineText, list.get(x)), HelpMessages.formatCommand(plugin.CommandLineFunction, list.get(x)), HelpMessages.formatCommand(plugin.CommandLineHover, list.get(x)), "/" + list.get(x));
                        matches++;
                    }
                }
                if(matches == 0)
                {
                    p.sendMessage(plugin.prefix + HelpMessages.formatNoHelp(pluginname));
                }
                return false;
            }
        }
        if(args.length == 2)
        {
            String pluginname = args[0];
            try
            {
                int page = Integer.parseInt(args[1]);
                int maxpage = 0;
                // Filtering a copy leaves the cached per-player list unchanged for later calls.
                List<String> output = new ArrayList<String>(list);
                for(int x = 0; x < output.size(); x++)
                {
                    if(!output.get(x).toLowerCase().contains(pluginname.toLowerCase()))
                    {
                        output.remove(x);
                        x--;
                    }
                }
                maxpage = (output.size() + 19) / 20;
                if(page == 0)
                {
                    // The player reruns help <fragment>, which lands in the one-argument filter
                    // path and shows its first page.
                    p.performCommand("help " + pluginname);
                    return true;
                }
                if(page > maxpage)
                {
                    p.sendMessage(plugin.prefix + plugin.PageNotFound);
                    return false;
                }
                int offset = 20;
                if(page > 1)
                {
                    offset = (page * 20) - 20;
                }
                else
                {
                    offset = 0;
                }
                for(int x = 0; x < offset; x++)
                {
                    output.remove(0);
                }

                p.sendMessage(HelpMessages.formatHeader(page));

                for(int x = 0; ; x++)
                {
                    if(x >= output.size())
                    {
                        return false;
                    }
                    int limit = 20;
                    if(output.size() < 20)
                    {
                        limit = output.size();
                    }
                    if(x >= limit)
                    {
                        break;
                    }
                    if(x >= 20)
                    {
                        break;
                    }
                    HelpPackets.sendClickableMessage(p, HelpMessages.formatCommand(plugin.CommandLineText, output.get(x)), HelpMessages.formatCommand(plugin.CommandLineFunction, output.get(x)), HelpMessages.formatCommand(plugin.CommandLineHover, output.get(x)), "/" + output.get(x));
                }
                if(page + 1 > maxpage)
                {
                    return true;
                }
                else
                {
                    p.sendMessage(HelpMessages.formatMessageNextPage(label, page+1, pluginname));
                    return false;
                }
            }
            catch(NumberFormatException ex)
            {
                // A non-numeric page, such as help spawn two, gets the usage text.
                HelpMessages.sendHelp(sender);
                return false;
            }
        }
        // Three or more arguments fall through to the usage text.
        HelpMessages.sendHelp(sender);
        return false;
    }


}
