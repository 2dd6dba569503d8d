/*
 * Plugin entry point: on enable it stores the singleton, registers the executors for help and
 * reloadhelp, and creates the listener and helper objects. It then writes any missing config
 * defaults and loads every message into public fields. setDefaults runs before setMessages,
 * because setMessages reads each key with getString and relies on the defaults as a fallback.
 * Loaded strings have & turned into § color codes and %prefix% replaced, and the command classes
 * read them straight from these fields. reloadPlugin disables and then re-enables the plugin to
 * repeat this sequence.
 */
package at.daniel.HelpSystem;

import at.daniel.HelpSystem.Commands.command_help;
import at.daniel.HelpSystem.Commands.command_reloadhelp;
import at.daniel.HelpSystem.Listeners.HelpListener;
import at.daniel.HelpSystem.Utils.HelpMessages;
import at.daniel.HelpSystem.Utils.HelpPackets;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {

    public static Plugin plugin;

    /**
     * Message templates, filled by setMessages from the plugin config on each enable.
     */
    public String prefix = "";
    public String HelpHeader = "";
    public String HelpMessage = "";
    public String PageNotFound = "";
    public String CommandLineText = "";
    public String CommandLineFunction = "";
    public String CommandLineHover = "";
    public String NoHelpForCommand = "";
    public String NextPage = "";
    public String CommandHelp1 = "";
    public String CommandHelp2 = "";
    public String CommandHelpSuggestion = "";
    /**
     * Read from the boolean HelpSuggestion key, whose default is true.
     */
    public boolean HelpSuggestion = false;
    public String noperm = "";
    public String reloadMessageStart = "";
    public String reloadMessageFinished = "";

    /**
     * Singleton set in onEnable, used by static code such as command_help.sendHelp.
     */
    private static Main instance;

    public void onEnable()
    {
        System.out.println(ChatColor.YELLOW + "HelpSystem will be activated soon...");
        // Set first so that code calling getInstance during the rest of start-up sees this object.
        instance = this;
        getCommand("help").setExecutor(new command_help(this));
        getCommand("reloadhelp").setExecutor(new command_reloadhelp(this));
        new HelpListener(this);
        new HelpMessages();
        new HelpPackets();
        setDefaults();
        setMessages();
        System.out.println(ChatColor.GREEN + "HelpSystem has been activated!");
    }
    public void onDisable()
    {
        System.out.println(ChatColor.YELLOW + "HelpSystem will be deactivated soon...");
        System.out.println(ChatColor.RED + "HelpSystem has been deactivated!");
    }

    public void reloadPlugin()
    {
        // setEnabled(false) triggers onDisable and setEnabled(true) triggers onEnable. Executors,
        // the listener and all messages are therefore set up again from the freshly read config.
        this.setEnabled(false);
        this.setEnabled(true);
    }

    public static Main getInstance()
    {
        return instance;
    }

    public void setDefaults()
    {
        // reloadConfig rereads config.yml from disk first, so edits made while the server runs are
        // picked up.
        reloadConfig();

        getConfig().options().header(" --- Plugin by sample_builder --- \n --- reloadpermission: helpsystem.reload --- \n --- help permission: help.YOUR_COMMAND --- \n --- config reload command: /reloadhelp --- \n --- version: " + this.getDescription().getVersion() + " ---");

        getConfig().addDefault("prefix", "&b[&cHelp&b]&r ");
        getConfig().addDefault("HelpHeader", "&6Help page &9%page%");
        getConfig().addDefault("HelpMessage", "&cCommand not found!");
        getConfig().addDefault("PageNotFound", "&cThe page you entered, does &4not &cexist!");
        getConfig().addDefault("CommandLineText", "&9Command: ");
        getConfig().addDefault("CommandLineFunction", "&b/%command%");
        getConfig().addDefault("CommandLineHover", "&6select command &b%command%");
        getConfig().addDefault("NoHelpForCommand", "&6No help for command &c%command%");
        getConfig().addDefault("NextPage", "&6Use &b/help %command% %page% &6for the next page!");
        getConfig().addDefault("CommandHelp1", "&6Usage: &c/help [page]");
        getConfig().addDefault("CommandHelp2", "&6Usage: &c/help [command] [page]");
        getConfig().addDefault("CommandHelpSuggestion", "&6That command doest't exists! &cDid you mean: &b");

        getConfig().addDefault("noPermission", "%prefix% &cYou don't have enough permissions!");

        getConfig().addDefault("ReloadMessageStart", "%prefix% &eThe Server will be reloaded in a few seconds...");
        getConfig().addDefault("ReloadMessageFinished", "%prefix% &aThe Server has been reloaded");

        getConfig().addDefault("HelpSuggestion", true);

        // copyDefaults makes the defaults part of the saved config, so saveConfig writes any
        // missing key into config.yml and keeps values already set.
        getConfig().options().copyDefaults(true);
        saveConfig();
    }

    public void setMessages()
    {
        // The prefix is converted first because every later message substitutes it; the prefix
        // itself gets no %prefix% replacement. replaceAll takes a regex, but & and %prefix%
        // contain no special characters, so both match literally. Other placeholders, such as
        // %page% and %command%, are left in place.
        prefix = getConfig().getString("prefix").replaceAll("&", "§");
        HelpHeader = getConfig().getString("HelpHeader").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        HelpMessage = getConfig().getString("HelpMessage").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        PageNotFound = getConfig().getString("PageNotFound").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        CommandLineText = getConfig().getString("CommandLineText").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        CommandLineFunction = getConfig().getString("CommandLineFunction").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        CommandLineHover = getConfig().getString("CommandLineHover").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        NoHelpForCommand = getConfig().getString("NoHelpForCommand").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        NextPage = getConfig().getString("NextPage").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        CommandHelp1 = getConfig().getString("CommandHelp1").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        CommandHelp2 = getConfig().getString("CommandHelp2").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        CommandHelpSuggestion = getConfig().getString("CommandHelpSuggestion").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        // Read as a boolean, so it skips the color and prefix replacement applied to the text
        // messages.
        HelpSuggestion = getConfig().getBoolean("HelpSuggestion");

        noperm = getConfig().getString("noPermission").replaceAll("&", "§").replaceAll("%prefix%", prefix);

        reloadMessageStart = getConfig().getString("ReloadMessageStart").replaceAll("&", "§").replaceAll("%prefix%", prefix);
        reloadMessageFinished = getConfig().getString("ReloadMessageFinished").replaceAll("&", "§").replaceAll("%prefix%", prefix);
    }
}
