/*
 * Sends help entries to a player as raw chat packets whose JSON is built by string concatenation.
 * It casts to CraftPlayer and skips Bukkit's chat API, so it depends on the v1_8_R3 server
 * classes. sendClickableMessages puts many commands into one packet, and sendClickableMessage
 * sends a single entry with parts chosen by the caller.
 */
package at.daniel.HelpSystem.Utils;

import at.daniel.HelpSystem.Main;

import java.util.List;

import net.minecraft.server.v1_8_R3.IChatBaseComponent;
import net.minecraft.server.v1_8_R3.PacketPlayOutChat;

import org.bukkit.craftbukkit.v1_8_R3.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class HelpPackets
{
  public static void performCommand(Player p, String argument)
  {
    p.performCommand(argument);
  }
  // Sends all commands as one JSON chat array, each entry hoverable and click-to-suggest
  public static void sendClickableMessages(Player p, List<String> Commands)
  {
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    boolean ok = true;
    try
    {
      for (int i = 0; i < Commands.size(); i++)
      {
        String CommandNormal = Commands.get(i);
        String Text = "";
        String Extra = "§6/" + CommandNormal + "§9,§r";
        String HoverText = HelpMessages.formatCommand(Main.getInstance().CommandLineHover, CommandNormal);
        String Command = "/" + CommandNormal;
        
        // Each entry has empty text plus one extra part that shows the command in gold, a blue
        // comma and a reset. Hovering shows CommandLineHover with %command% filled in, and
        // clicking only puts the slash-prefixed command into the chat box.
        String add = "{\"text\":\"" + Text + "\",\"extra\":[{\"text\":\" " + Extra + "\",\"hoverEvent\":{\"action\":\"show_text\", \"value\":\"" + HoverText + "\"},\"clickEvent\":{\"action\":\"suggest_command\",\"value\":\"" + Command + "\"}}]}";
        builder.append(add);
        // Commas go only between entries, so the list a, b yields [{...a...},{...b...}].
        if (i != Commands.size() - 1) {
          builder.append(",");
        }
      }
    }
    catch (Exception ex)
    {
      p.sendMessage(Main.getInstance().prefix + Main.getInstance().HelpMessage);
      // A failed build skips the packet send below and takes the fallback branch.
      ok = false;
    }
    if (ok)
    {
      builder.append("]");
      
      IChatBaseComponent chat = IChatBaseComponent.ChatSerializer.a(builder.toString());
      PacketPlayOutChat packet = new PacketPlayOutChat(chat);
      ((CraftPlayer)p).getHandle().playerConnection.sendPacket(packet);
    }
    else
    {
      p.sendMessage(Main.getInstance().prefix + Main.getInstance().HelpMessage);
    }
  }
  /**
   * Builds the same JSON layout as each batched entry above.
   */
  public static void sendClickableMessage(Player player, String Text, String Extra, String HoverText, String Command)
  {
    IChatBaseComponent chat = IChatBaseComponent.ChatSerializer.a("{\"text\":\"" + Text + "\",\"extra\":[{\"text\":\" " + Extra + "\",\"hoverEvent\":{\"action\":\"show_text\", \"value\":\"" + HoverText + "\"},\"clickEvent\":{\"action\":\"suggest_command\",\"value\":\"" + Command + "\"}}]}");
    PacketPlayOutChat packet = new PacketPlayOutChat(chat);
    
    ((CraftPlayer)player).getHandle().playerConnection.sendPacket(packet);
  }
}
