/*
 * Boots one mocked Bukkit server for the whole class, loads the built plug-in and a generated
 * filler plug-in through the real plug-in manager, and then checks paging, filtering, clickable
 * lines, suggestions and reloading from the outside. The tests share one command map, one loaded
 * plug-in and its config file on disk, so a test that changes the config restores it in a finally
 * block. console and chat clear a buffer, run one line the way the server would and return a copy
 * of what arrived. page builds the plain-text listing the assertions expect.
 */
package at.daniel.HelpSystem;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.bytebuddy.ByteBuddy;
import net.minecraft.server.v1_8_R3.EntityPlayer;
import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;
import net.minecraft.server.v1_8_R3.PlayerConnection;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_8_R3.scheduler.CraftScheduler;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;
import org.bukkit.plugin.SimplePluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads target/HelpSystem.jar with the server's own plug-in loader, beside Filler, a plug-in with 45 commands
 * (those of ../shared/tools/filler.sh), and drives it through the command map and the events, as CraftBukkit does.
 * Only the server object and the players are mocked.
 */
class HelpSystemIT
{
    /**
     * The order matters: plugin.yml declares the commands in this order, and the assertions expect
     * help to list them the same way.
     */
    static final List<String> FILLER = Arrays.asList("warp", "setwarp", "delwarp", "warps", "spawn", "setspawn", "home",
        "sethome", "delhome", "homes", "tpa", "tpaccept", "tpdeny", "kit", "kits", "msg", "reply", "mail", "money", "pay",
        "balance", "baltop", "fly", "god", "heal", "feed", "repair", "hat", "nick", "realname", "seen", "whois", "afk", "ban",
        "unban", "kick", "mute", "unmute", "jail", "unjail", "broadcast", "motd", "rules", "list", "ping");
    /**
     * The expected full listing, with HelpSystem's two commands ahead of the filler's because its
     * jar is loaded first; after startServer it holds 47 names.
     */
    static final List<String> ALL = new ArrayList<>(Arrays.asList("help", "reloadhelp"));
    static final List<String> console = new ArrayList<>();
    /**
     * One buffer per mocked player, filled by the stubs set up in player.
     */
    static final Map<CommandSender, List<String>> chats = new HashMap<>();
    static SimpleCommandMap commandMap;
    static SimplePluginManager pluginManager;
    static File config;

    @BeforeAll
    static void startServer(@TempDir File plugins) throws Exception
    {
        // Runs once per class under @BeforeAll, so the filler names are appended only once.
        ALL.addAll(FILLER);
        Server server = mock(Server.class);
        commandMap = new SimpleCommandMap(server);
        pluginManager = new SimplePluginManager(server, commandMap);
        // Without a registered loader, loadPlugin would reject the jar files.
        pluginManager.registerInterface(JavaPluginLoader.class);
        ConsoleCommandSender consoleSender = mock(ConsoleCommandSender.class);
        doAnswer(call -> console.add(ChatColor.stripColor(call.getArgument(0)))).when(consoleSender).sendMessage(anyString());
        // The console passes every permission check, so it can run reloadhelp.
        when(consoleSender.hasPermission(anyString())).thenReturn(true);
        HelpTopic topic = mock(HelpTopic.class);
        HelpMap helpMap = mock(HelpMap.class);
        // A help topic exists for "/label" exactly when the command map knows label; substring(1)
        // drops the slash, and null is what the listener reads as an unknown command.
        when(helpMap.getHelpTopic(anyString())).thenAnswer(call -> commandMap.getCommand(call.<String>getArgument(0).substring(1)) == null ? null : topic);
        when(server.getLogger()).thenReturn(Logger.getLogger("Minecraft"));
        when(server.getPluginManager()).thenReturn(pluginManager);
        // A real scheduler runs queued tasks only when a test calls mainThreadHeartbeat.
        when(server.getScheduler()).thenReturn(new CraftScheduler());
        when(server.getHelpMap()).thenReturn(helpMap);
        when(server.getConsoleSender()).thenReturn(consoleSender);
        // Only plug-in commands are returned, so built-in ones count as absent here.
        when(server.getPluginCommand(anyString())).thenAnswer(call -> commandMap.getCommand(call.getArgument(0)) instanceof PluginCommand command ? command : null);
        when(server.dispatchCommand(any(), anyString())).thenAnswer(call -> commandMap.dispatch(call.getArgument(0), call.getArgument(1)));
        // Bukkit holds the server in a static field that can be set only once per JVM, which is
        // why this setup runs in @BeforeAll.
        Bukkit.setServer(server);

        File helpSystem = new File(plugins, "HelpSystem.jar");
        Files.copy(Paths.get("target/HelpSystem.jar"), helpSystem.toPath());
        File filler = new File(plugins, "Filler.jar");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(filler)))
        {
            StringBuilder yml = new StringBuilder("name: Filler\nversion: 1.0\nmain: filler.Filler\ncommands:\n");
            // Each command line reads, e.g., "  warp: {description: warp}".
            FILLER.forEach(command -> yml.append("  ").append(command).append(": {description: ").append(command).append("}\n"));
            jar.putNextEntry(new JarEntry("plugin.yml"));
            jar.write(yml.toString().getBytes());
            jar.putNextEntry(new JarEntry("filler/Filler.class"));
            // An empty JavaPlugin subclass whose name matches the main entry, so the loader can
            // instantiate it; it adds only its commands.
            jar.write(new ByteBuddy().subclass(JavaPlugin.class).name("filler.Filler").make().getBytes());
        }
        // HelpSystem is enabled first, which fixes the command order the expectations in ALL rely
        // on.
        for (File jar : new File[] {helpSystem, filler})
        {
            pluginManager.enablePlugin(pluginManager.loadPlugin(jar));
        }
        // Enabling HelpSystem writes this file, which the first test reads and configure edits.
        config = new File(plugins, "HelpSystem/config.yml");
    }

    static List<String> console(String line)
    {
        console.clear();
        // Fails the test if the command map does not know the line's command.
        assertTrue(commandMap.dispatch(Bukkit.getConsoleSender(), line));
        return new ArrayList<>(console);
    }

    /** A player as CraftBukkit hands it over: chat messages and chat packets land in chats, clickable lines as their JSON. */
    static CraftPlayer player(String name, Collection<String> commandsAllowed) throws Exception
    {
        CraftPlayer player = mock(CraftPlayer.class);
        EntityPlayer handle = mock(EntityPlayer.class);
        // playerConnection is a public field, which Mockito does not stub, so it is assigned
        // directly.
        handle.playerConnection = mock(PlayerConnection.class);
        List<String> chat = new ArrayList<>();
        chats.put(player, chat);
        // The packet's field is read reflectively and serialized to JSON below, so clickable lines
        // can be matched as text.
        Field component = PacketPlayOutChat.class.getDeclaredField("a");
        component.setAccessible(true);
        when(player.getName()).thenReturn(name);
        when(player.getHandle()).thenReturn(handle);
        // A leading "help." is stripped, so "help.warp" passes when "warp" is allowed;
        // "helpsystem.reload" stays whole and so fails for any list of plain command names.
        when(player.hasPermission(anyString())).thenAnswer(call -> commandsAllowed.contains(call.<String>getArgument(0).replaceFirst("^help\\.", "")));
        doAnswer(call -> chat.add(ChatColor.stripColor(call.getArgument(0)))).when(player).sendMessage(anyString());
        doAnswer(call -> chat.add(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) component.get(call.getArgument(0)))))
            .when(handle.playerConnection).sendPacket(any());
        return player;
    }

    /** What PlayerConnection does with a command a player types. */
    static List<String> chat(CraftPlayer player, String line)
    {
        List<String> chat = chats.get(player);
        chat.clear();
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, line, new HashSet<>());
        pluginManager.callEvent(event);
        // A cancelled event means the listener took the line; otherwise a dispatch that finds no
        // command yields the server's own unknown-command text.
        if (!event.isCancelled() && !commandMap.dispatch(player, line.substring(1)))
        {
            player.sendMessage("Unknown command. Type \"/help\" for help.");
        }
        return new ArrayList<>(chat);
    }

    /** The commands that the clickable lines suggest. */
    static List<String> suggested(List<String> chat)
    {
        List<String> commands = new ArrayList<>();
        for (String line : chat)
        {
            // Captures only the word after the slash in each suggest_command action, e.g. "/warp"
            // gives warp; the loop allows several per line.
            Matcher click = Pattern.compile("\"suggest_command\",\"value\":\"/(\\w+)\"").matcher(line);
            while (click.find())
            {
                commands.add(click.group(1));
            }
        }
        return commands;
    }

    static List<String> page(String header, List<String> commands, String hint)
    {
        List<String> lines = new ArrayList<>(Collections.singletonList(header));
        commands.forEach(command -> lines.add("/" + command));
        // The last page of a listing has no hint, so callers pass null there.
        if (hint != null)
        {
            lines.add(hint);
        }
        return lines;
    }

    static void configure(String key, Object value) throws Exception
    {
        // Only the file on disk changes; the plug-in sees the new value after a reload.
        YamlConfiguration yml = YamlConfiguration.loadConfiguration(config);
        yml.set(key, value);
        yml.save(config);
    }

    static void reloadWith(String key, Object value) throws Exception
    {
        configure(key, value);
        // Reloads through the console, which passes the permission check.
        console("reloadhelp");
    }

    @Test
    void enablingWritesTheConfigAndTheConsoleListsTheCommandsOfAllPlugins() throws Exception
    {
        String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
        assertTrue(text.startsWith("#  --- Plugin by sample_builder --- \n#  --- reloadpermission: helpsystem.reload --- "), text);
        assertTrue(text.contains("#  --- version: 1.0 ---"), text);
        assertEquals(new HashSet<>(Arrays.asList("prefix", "HelpHeader", "HelpMessage", "PageNotFound", "CommandLineText",
            "CommandLineFunction", "CommandLineHover", "NoHelpForCommand", "NextPage", "CommandHelp1", "CommandHelp2",
            "CommandHelpSuggestion", "noPermission", "ReloadMessageStart", "ReloadMessageFinished", "HelpSuggestion")),
            YamlConfiguration.loadConfiguration(config).getKeys(false));
        // Pages hold 20 commands, so page 1 is the first 20 entries of ALL.
        assertEquals(page("Help page 1", ALL.subList(0, 20), "Use /help  2 for the next page!"), console("help"));
    }

    @Test
    void consolePagesRunToTheLastCommand()
    {
        assertEquals(console("help"), console("help 1"));
        assertEquals(page("Help page 2", ALL.subList(20, 40), "Use /help  3 for the next page!"), console("help 2"));
        // 47 commands split as 20, 20 and 7, so a fourth page does not exist.
        assertEquals(page("Help page 3", ALL.subList(40, 47), null), console("help 3"));
        assertEquals(Collections.singletonList("The page you entered, does not exist!"), console("help 4"));
    }

    @Test
    void consoleFiltersByTextInAnyCaseAndPagesTheMatches()
    {
        List<String> matches = new ArrayList<>();
        ALL.stream().filter(command -> command.contains("e")).forEach(matches::add);
        // 22 of the 47 names contain "e"; "E" finds the same ones, and the hint echoes the filter
        // as typed.
        assertEquals(22, matches.size());
        assertEquals(page("Help page 1", matches.subList(0, 20), "Use /help E 2 for the next page!"), console("help E"));
        assertEquals(page("Help page 2", matches.subList(20, 22), null), console("help e 2"));
        // Page 0 falls back to page 1.
        assertEquals(console("help e"), console("help e 0"));
        assertEquals(Arrays.asList("Help page 1", "No help for command zzz"), console("help zzz"));
        List<String> usage = Arrays.asList("Usage: /help [page]", "Usage: /help [command] [page]");
        // A non-numeric page or more than two arguments both yield the two usage lines.
        assertEquals(usage, console("help e x"));
        assertEquals(usage, console("help a b c"));
    }

    @Test
    void playersSeeOnlyTheirCommandsAsClickableLinesWhateverTheyAskedBefore() throws Exception
    {
        // With 25 allowed commands the first page suggests 20 and the second the remaining 5.
        List<String> allowed = FILLER.subList(0, 25);
        CraftPlayer player = player("Alex", allowed);
        List<String> first = chat(player, "/help");
        assertEquals(allowed.subList(0, 20), suggested(first));
        // Index 0 is the header, so index 1 is the first command line and index 21 the hint after
        // 20 lines.
        assertTrue(first.get(1).contains("\"hoverEvent\":{\"action\":\"show_text\",\"value\":\"§6select command §bwarp\"}"), first.get(1));
        assertEquals("Use /help  2 for the next page!", first.get(21));
        assertEquals(allowed.subList(20, 25), suggested(chat(player, "/help 2")));
        // Asking for page 2 before leaves no trace: a fresh /help shows page 1 again.
        assertEquals(first, chat(player, "/help"));
        assertEquals(Arrays.asList("warp", "setwarp", "delwarp", "warps"), suggested(chat(player, "/help warp")));
    }

    @Test
    void unknownCommandsGetSuggestionsFromThePlayersCommands() throws Exception
    {
        List<String> allowed = new ArrayList<>();
        CraftPlayer player = player("Steve", allowed);
        // With no permissions there is nothing to suggest, so only the not-found line comes back.
        assertEquals(Collections.singletonList("[Help] Command not found!"), chat(player, "/hel"));
        allowed.addAll(ALL);
        ((CraftScheduler) Bukkit.getScheduler()).mainThreadHeartbeat(1000);
        List<String> answer = chat(player, "/hel");
        assertEquals("That command doest't exists! Did you mean: ", answer.get(2));
        assertTrue(answer.get(3).contains("{\"action\":\"suggest_command\",\"value\":\"/help\"}"), answer.get(3));
        assertEquals(Arrays.asList("help", "reloadhelp"), suggested(answer));
        assertEquals(Collections.singletonList("[Help] Command not found!"), chat(player, "/zzz"));
        // A known command passes the listener untouched, and nothing is sent to the player.
        assertEquals(Collections.emptyList(), chat(player, "/warp"));
    }

    @Test
    void unknownCommandsAreTheServersWithoutHelpSuggestion() throws Exception
    {
        CraftPlayer player = player("Herobrine", ALL);
        try
        {
            reloadWith("HelpSuggestion", false);
            // With suggestions off the listener does not cancel, the dispatch fails and the
            // server's text appears.
            assertEquals(Collections.singletonList("Unknown command. Type \"/help\" for help."), chat(player, "/hel"));
        }
        finally
        {
            // Restores the default for the other tests sharing this plug-in.
            reloadWith("HelpSuggestion", true);
        }
    }

    @Test
    void reloadReadsTheChangedConfigOnlyWithThePermission() throws Exception
    {
        CraftPlayer player = player("Notch", FILLER);
        configure("prefix", "&b[&cHilfe&b]&r ");
        try
        {
            // The edited prefix is not loaded yet, so the denial still shows the old one.
            assertEquals(Collections.singletonList("[Help]  You don't have enough permissions!"), chat(player, "/reloadhelp"));
            assertEquals(Arrays.asList("[Help]  The Server will be reloaded in a few seconds...", "[Hilfe]  The Server has been reloaded"),
                console("reloadhelp"));
            // Exactly one suggestion header must appear for a mistyped command once the reload has
            // run.
            assertEquals(1, chat(player, "/arp").stream().filter(line -> line.startsWith("That command")).count());
        }
        finally
        {
            // Puts the prefix back for the other tests.
            reloadWith("prefix", "&b[&cHelp&b]&r ");
        }
    }
}
