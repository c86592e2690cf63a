/*
 * Drives the library through four demos and prints what each one produces. The first turns an
 * object into NBT tags, saves them to bytes and reads them back into an object. The second loads a
 * hand-built region file with one chunk, edits the chunk, saves the file and loads it again. The
 * third runs two line animations, and the fourth registers a 17-line scoreboard sidebar on a
 * server started in a temporary folder. show walks a tag tree for printing, and sidebar reads a
 * scoreboard's entries back in display order.
 */
import com.pelmedex.utils.bukkit.nbt.NBTParser;
import com.pelmedex.utils.bukkit.nbt.mca.ChunkData;
import com.pelmedex.utils.bukkit.nbt.mca.MCAFile;
import com.pelmedex.utils.bukkit.nbt.mca.MCAReader;
import com.pelmedex.utils.bukkit.nbt.tags.*;
import com.pelmedex.utils.bukkit.scoreboard.*;
import java.io.*;
import java.util.*;
import java.util.zip.DeflaterOutputStream;
import net.md_5.bungee.api.ChatColor;

/** Runs the library on input it makes itself and prints each result. */
public class Example {

    /**
     * Sample object for demo (a): a list, a map and a final int, all private, which fromNBT has to
     * rebuild from the loaded tags.
     */
    static class Player {
        private List<String> names = new ArrayList<>();
        private HashMap<String, Integer> scores = new HashMap<>();
        private final int id;
        Player(int id) { this.id = id; }
        public String toString() { return "Player{id=" + id + ", names=" + names + ", scores=" + scores + "}"; }
    }

    /** Prints a tag tree; compounds skip their closing End tag. */
    @SuppressWarnings("unchecked")
    static String show(NBTTag<?> tag) {
        // Compound and list tags both hold a List of child tags, so one branch handles both and
        // only the brackets differ.
        Object value = tag.getValue();
        if (tag instanceof NBTTag_Compound || tag instanceof NBTTag_List) {
            StringJoiner out = new StringJoiner(", ", tag instanceof NBTTag_List ? "[" : "{", tag instanceof NBTTag_List ? "]" : "}");
            for (NBTTag<?> sub : (List<NBTTag<?>>) value)
                if (!(sub instanceof NBTTag_End)) out.add((sub.getName().isEmpty() ? "" : sub.getName() + ": ") + show(sub));
            return out.toString();
        }
        // Any other tag prints its value through String.valueOf.
        return String.valueOf(value);
    }

    public static void main(String[] args) throws Exception {
        // (a) object -> NBT -> bytes -> NBT -> object
        Player player = new Player(7);
        player.names.addAll(List.of("Steve", "Alex"));
        player.scores.put("kills", 3);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The tag tree from toNBT is written to memory, so bytes.size() below is the encoded
        // length.
        NBTTag.save(NBTParser.toNBT(player), bytes);
        NBTTag<?> loaded = NBTTag.load(new ByteArrayInputStream(bytes.toByteArray()));
        System.out.println("(a) " + bytes.size() + " bytes: " + show(loaded));
        // fromNBT builds a new Player from the loaded tags, printed after the tag view for
        // comparison.
        System.out.println("(a) " + NBTParser.fromNBT(loaded, Player.class));

        // (b) a region file with one zlib chunk in slot 0, at sector 2
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        // Closing the deflater in try-with-resources finishes the zlib stream, so chunk holds the
        // complete compressed data before its size is written below.
        try (DeflaterOutputStream zlib = new DeflaterOutputStream(chunk)) {
            NBTTag.save(NBTParser.toNBT(new TreeMap<>(Map.of("xPos", 0, "zPos", 0, "Status", "full"))), zlib);
        }
        File region_file = File.createTempFile("r.0.0", ".mca"), saved_file = File.createTempFile("r.0.0.saved", ".mca");
        region_file.deleteOnExit();
        saved_file.deleteOnExit();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(region_file))) {
            // Location entry for slot 0: the upper three bytes hold the sector offset and the low
            // byte the sector count, so (2 << 8) | 1 = 513 means offset 2, one sector.
            out.writeInt((2 << 8) | 1);
            // The other 1023 four-byte entries are zero, which fills the first 4096-byte sector.
            out.write(new byte[4092]);
            // The timestamp table gives slot 0 the current time in seconds and zeros elsewhere,
            // filling sector 1 so the chunk starts at sector 2, as its location says.
            out.writeInt((int) (System.currentTimeMillis() / 1000));
            out.write(new byte[4092]);
            // The length counts the compression-type byte as well as the data, hence + 1; type 2
            // marks zlib.
            out.writeInt(chunk.size() + 1);
            out.writeByte(2);
            out.write(chunk.toByteArray());
        }
        MCAFile region = MCAReader.load(new FileInputStream(region_file));
        ChunkData data = region.getChunkData().get(0);
        NBTTag_Compound root = data.getNBTData();
        System.out.println("(b) chunk 0: " + show(root));
        // Status is changed on the loaded tree and stored back with setNBTData, and
        // data.getValue() below then gives the bytes the sector count is computed from.
        root.<NBTTag_String>getTagByName("Status").setValue("empty");
        data.setNBTData(root);
        // The location's low byte counts the sectors the chunk now takes (length, type byte, data).
        region.getChunkLocations().get(0).setValue((2 << 8) | ((data.getValue().length + 5 + 4095) / 4096));
        region.getChunkTimestamps().get(0).setValue((int) (System.currentTimeMillis() / 1000));
        // Saving to a second file and loading it again shows whether the edited Status survives
        // the write.
        MCAReader.save(region, new FileOutputStream(saved_file));
        MCAFile reloaded = MCAReader.load(new FileInputStream(saved_file));
        System.out.println("(b) saved " + saved_file.length() + " bytes, chunk 0: " + show(reloaded.getChunkData().get(0).getNBTData()));

        // (c) line animations
        StaticColorAnimation colors = new StaticColorAnimation();
        colors.addColor(new ColorNode(ChatColor.RED, 0));
        colors.addColor(new ColorNode(ChatColor.BOLD, 1, 3));
        System.out.println("(c) static: " + colors.stepAnimation("Hello"));
        ScrollingAnimation scrolling = new ScrollingAnimation();
        String line = ChatColor.GREEN + "Hello";
        // Each pass feeds the previous result back in, so the five printed lines show successive
        // scroll steps of the green text.
        for (int i = 0; i < 5; i++) {
            line = scrolling.applyAnimation(line);
            System.out.println("(c) scroll " + (i + 1) + ": " + line);
        }

        // (d) a sidebar of 17 lines on the stand-in server, ShortUtils loaded as a plug-in
        File folder = java.nio.file.Files.createTempDirectory("example").toFile();
        new File(folder, "plugins").mkdirs();
        // Finds where ScoreboardHandler was loaded from and copies it in as
        // plugins/ShortUtils.jar, so the server loads the library as a plug-in.
        File library = new File(ScoreboardHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        java.nio.file.Files.copy(library.toPath(), new File(folder, "plugins/ShortUtils.jar").toPath());
        standin.StandInServer server = new standin.StandInServer(folder, System.out);
        server.start();
        // The ShortUtils plug-in can only be looked up after start() has loaded it.
        ScoreboardHandler.delegateScoreboardAnimation(server.getServer().getPluginManager().getPlugin("ShortUtils"));
        ScoreboardDisplay display = new ScoreboardDisplay();
        DisplayObjective sidebar = new DisplayObjective(display.getScoreboard(), "example", "Example");
        for (int i = 1; i <= 17; i++) sidebar.appendLine(new DisplayLine("line " + i));
        display.addObjective(sidebar);
        ScoreboardHandler.registerDisplay(display);
        // The pauses give the server time to update the board before each read.
        Thread.sleep(300);
        System.out.println("(d) sidebar: " + sidebar(display));
        Thread.sleep(1000);
        System.out.println("(d) a second later: " + sidebar(display));
        server.stop();
    }

    /** The sidebar's entries, top line first. */
    static String sidebar(ScoreboardDisplay display) {
        org.bukkit.scoreboard.Objective objective = display.getScoreboard().getObjective("example");
        List<String> entries = new ArrayList<>(display.getScoreboard().getEntries());
        // Sorted by score, highest first, which is the order the sidebar shows from top to bottom.
        entries.sort(Comparator.comparing((String entry) -> objective.getScore(entry).getScore()).reversed());
        return entries.toString();
    }
}
