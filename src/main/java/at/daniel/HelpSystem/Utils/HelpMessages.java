/*
 * Fills help templates held as fields of Main.getInstance(), read on every call, by substituting
 * placeholders such as %page%, %command%, %label% and %prefix%. The results are returned or sent
 * straight to a CommandSender, so Main's instance must exist before any method runs.
 */
package at.daniel.HelpSystem.Utils;

import at.daniel.HelpSystem.Main;

import org.bukkit.command.CommandSender;

public class HelpMessages
{
  public static String formatHeader(int page)
  {
    String message = Main.getInstance().HelpHeader;
    message = message.replaceAll("%page%", page + "");
    return message;
  }
  public static String formatCommand(String input, String command)
  {
    return input.replaceAll("%command%", command);
  }
  public static void sendHelp(CommandSender sender)
  {
    sender.sendMessage(Main.getInstance().CommandHelp1.replaceAll("%prefix%", Main.getInstance().prefix));
    sender.sendMessage(Main.getInstance().CommandHelp2.replaceAll("%prefix%", Main.getInstance().prefix));
  }
  public static String formatMessageNextPage(String label, int nextpage, String command)
  {
    String output = Main.getInstance().NextPage;
    output = output.replaceAll("%label%", label);
    output = output.replaceAll("%command%", command);
    output = output.replaceAll("%page%", nextpage + "");
    return output;
  }
  public static String formatNoHelp(String command)
  {
    // Uses replace, so the command text is inserted literally, unlike the regex-based replaceAll
    // calls above.
    return Main.getInstance().NoHelpForCommand.replace("%command%", command);
  }
}
