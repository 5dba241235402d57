// Stand-in for a Minecraft server: a console host that loads the plugin named by plugin.yml, runs its commands and fires logins.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleHost {
    private static final CommandSender CONSOLE = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private record OnlinePlayer(String getName, InetSocketAddress getAddress) implements Player {
        @Override
        public void sendMessage(String message) {
            System.out.println("[to " + getName + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Every player lacks every permission here, whereas a server answers from the
            // permissions and operator status it grants.
            return false;
        }
    }

    private ConsoleHost() {
    }

    public static void main(String[] args) throws Exception {
        JavaPlugin plugin = enable(new File(System.getProperty("user.dir")));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            handle(plugin, line.trim());
        }
        plugin.onDisable();
        System.out.println("Disabled " + plugin.getName());
    }

    /** Creates the main class of plugin.yml with its data folder plugins/<name>/ under the working folder, and enables it. */
    public static JavaPlugin enable(File workingFolder) throws Exception {
        PluginDescriptionFile description;
        try (InputStream stream = ConsoleHost.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (stream == null) {
                throw new IllegalStateException("No plugin.yml on the class path");
            }
            description = new PluginDescriptionFile(stream);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(description, new File(workingFolder, "plugins/" + description.getName()));
        plugin.onEnable();
        System.out.println("Enabled " + plugin.getName() + " " + description.getVersion());
        return plugin;
    }

    private static void handle(JavaPlugin plugin, String line) throws Exception {
        String[] words = line.split("\\s+");
        if (line.startsWith("/")) {
            String label = words[0].substring(1);
            PluginCommand command = plugin.getCommand(label);
            if (command == null) {
                System.out.println("Unknown command: " + label);
            } else {
                command.execute(CONSOLE, label, Arrays.copyOfRange(words, 1, words.length));
            }
        } else if (words[0].equals("login") && words.length == 3) {
            System.out.println(login(words[1], InetAddress.getByName(words[2])));
        } else if (!line.isEmpty()) {
            System.out.println("Say /<command> <args> or login <name> <ip>");
        }
    }

    /** Fires the login event, then the join event when the login went through; tells which. */
    public static String login(String name, InetAddress address) {
        Player player = new OnlinePlayer(name, new InetSocketAddress(address, 25565));
        PlayerLoginEvent login = new PlayerLoginEvent(player, address, address);
        Bukkit.getPluginManager().callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            return "Login refused for " + name + ": " + login.getKickMessage();
        }
        Bukkit.getPluginManager().callEvent(new PlayerJoinEvent(player));
        Bukkit.getOnlinePlayers().add(player);
        return "Login allowed for " + name;
    }
}
