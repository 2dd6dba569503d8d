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
    input = input.replaceAll("%command%", command);    
    return input;
  }
  public static void sendHelp(CommandSender sender)
  {
    sender.sendMessage(Main.getInstance().CommandHelp1.replaceAll("%prefix%", Main.getInstance().prefix));
    sender.sendMessage(Main.getInstance().CommandHelp2.replaceAll("%prefix%", Main.getInstance().prefix));
  }
  public static String formatMessageNextPage(String lable, int nexpage, String command)
  {
    String output = Main.getInstance().NextPage;
    output = output.replaceAll("%label%", lable);
    output = output.replaceAll("%command%", command);
    output = output.replaceAll("%page%", nexpage + "");
    return output;
  }
  public static String formatNoHelp(String command)
  {
    String output = Main.getInstance().NoHelpForCommand.replace("%command%", command);
    return output;
  }
}
