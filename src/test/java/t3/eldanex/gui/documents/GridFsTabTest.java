/*
 * Drives the GridFS tab (a DocumentsTab) that opens from a bucket node of the server tree, on one
 * StandInWindow shared by both tests, and checks each action against the bucket through the GridFS
 * API. The tests use different databases (media and library), so neither sees the other's files.
 * The first test lists a seeded file, adds a file from disk twice (the second time answering the
 * name clash with a copy), saves, renames and removes files. The second test lists a file whose
 * metadata holds DBRefs and edits that metadata through the dialog. row both finds a table row by
 * file name and selects it, and the toolbar actions that follow act on that selection.
 */
package t3.eldanex.gui.documents;

import static app.eldanex.gui.StandInWindow.click;
import static app.eldanex.gui.StandInWindow.describe;
import static app.eldanex.gui.StandInWindow.find;
import static app.eldanex.gui.StandInWindow.press;
import static app.eldanex.gui.StandInWindow.toolItem;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;
import org.bson.types.ObjectId;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AutoClose;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.mongodb.DBRef;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.GridFSBuckets;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.gridfs.model.GridFSUploadOptions;
import com.mongodb.client.model.Filters;

import app.eldanex.gui.StandInWindow;
import t3.utils.gridfs.GridFileInfo;
import t3.utils.model.GridFsNode;

/** Issue 11: the GridFS tab opened from a bucket node of the server tree. */
class GridFsTabTest {

    @AutoClose
    private static StandInWindow w;

    @BeforeAll
    static void openWindow() throws Exception {
        w = StandInWindow.openInTempHome();
    }

    /**
     * All file names in the bucket, read straight from the server, with a name repeated once for
     * each file that bears it.
     */
    private static List<String> names(GridFSBucket bucket) {
        List<String> names = new ArrayList<>();
        for (GridFSFile file : bucket.find()) {
            names.add(file.getFilename());
        }
        return names;
    }

    /**
     * Column 0 holds the file name; selecting the row is a needed side effect, since Rename,
     * Remove and Edit Metadata act on the selection. Fails the test when no row has the name.
     */
    private static TableItem row(DocumentsTab tab, String name) {
        Table table = find(tab, Table.class, t -> true);
        for (TableItem item : table.getItems()) {
            if (item.getText(0).equals(name)) {
                table.setSelection(item);
                return item;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The job: open from the tree, list, add (asking on a name that exists), save, rename, remove. */
    @Test
    void managesTheFilesOfABucketOpenedFromTheTree(@TempDir Path dir) throws Exception {
        GridFSBucket bucket = GridFSBuckets.create(w.connection.getDatabase("media"));
        ObjectId seed = bucket.uploadFromStream("seed.txt", new ByteArrayInputStream("seed".getBytes()),
                new GridFSUploadOptions().metadata(new Document("owner", "ann")));

        // "fs" is the bucket that GridFSBuckets.create uses when no name is given, so that is the
        // node looked up under media.
        GridFsNode node = w.selectInTree(project -> (GridFsNode) project.findDatabase("media").getChildNode("fs"));
        assertEquals("fs", node.getBucketName(), "the bucket has a node in the tree");
        w.openSelectedInTree();
        DocumentsTab tab = (DocumentsTab) w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        assertTrue(w.waitFor(() -> find(tab, Table.class, t -> true).getItemCount() == 1, 5000), "seed listed");
        // Columns 3 and 4 show the _id as hex and the metadata as JSON.
        assertEquals(seed.toHexString(), row(tab, "seed.txt").getText(3), "_id shown");
        assertEquals("{\"owner\": \"ann\"}", row(tab, "seed.txt").getText(4), "metadata shown");

        Path file = dir.resolve("a.bin");
        // Seven bytes with a zero among them, so the size column should read "7" and the saved
        // copy must match byte for byte.
        byte[] bytes = {1, 2, 3, 4, 5, 0, 7};
        Files.write(file, bytes);
        tab.addFiles(List.of(file.toFile()));
        assertEquals("7", row(tab, "a.bin").getText(1), "size listed");
        assertFalse(row(tab, "a.bin").getText(2).isBlank(), "upload date listed");

        String[] question = new String[1];
        // Adding the same file again must ask about the clash; "Add as Copy" is expected to store
        // it as "a (1).bin", with the counter placed before the extension.
        w.answering(() -> tab.addFiles(List.of(file.toFile())), dialog -> {
            question[0] = describe(dialog);
            press(dialog, "Add as Copy");
        });
        assertTrue(question[0].contains("A file named \"a.bin\" exists in the bucket."), question[0]);
        assertTrue(names(bucket).containsAll(List.of("a.bin", "a (1).bin")), names(bucket).toString());

        Path saved = dir.resolve("saved.bin");
        // The row's data holds the GridFileInfo that saveFile writes out to the given path.
        tab.saveFile((GridFileInfo) row(tab, "a.bin").getData(), saved.toString());
        assertArrayEquals(bytes, Files.readAllBytes(saved));

        // Selects a.bin, since the rename acts on the selected row.
        row(tab, "a.bin");
        w.answering(() -> click(toolItem(tab, "Rename File...")), dialog -> {
            find(dialog, Text.class, t -> true).setText("b.bin");
            press(dialog, "OK");
        });
        assertTrue(names(bucket).contains("b.bin") && !names(bucket).contains("a.bin"), names(bucket).toString());
        // The table is refreshed after the rename; 3 rows are expected: seed.txt, b.bin and a
        // (1).bin.
        assertTrue(w.waitFor(() -> find(tab, Table.class, t -> true).getItemCount() == 3
                && List.of(find(tab, Table.class, t -> true).getItems()).stream().anyMatch(i -> i.getText(0).equals("b.bin")), 5000));

        row(tab, "b.bin");
        w.answering(() -> click(toolItem(tab, "Remove File")), dialog -> press(dialog, "Remove"));
        assertFalse(names(bucket).contains("b.bin"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The copy is read back by its name to show it holds the same bytes as the original.
        bucket.downloadToStream("a (1).bin", out);
        assertArrayEquals(bytes, out.toByteArray(), "the copy keeps the bytes");
    }

    /** Issue 42: a file whose metadata holds DBRefs (with and without a database) is listed with it, and so are those after it. */
    @Test
    void listsFilesWhoseMetadataHoldsDbRefs() {
        GridFSBucket bucket = GridFSBuckets.create(w.connection.getDatabase("library"));
        bucket.uploadFromStream("ref.txt", new ByteArrayInputStream("r".getBytes()), new GridFSUploadOptions()
                .metadata(new Document("book", new DBRef("books", "b-12")).append("old", new DBRef("archive", "books", 7))));
        bucket.uploadFromStream("next.txt", new ByteArrayInputStream("n".getBytes()));
        w.selectInTree(project -> project.findDatabase("library").getChildNode("fs"));
        w.openSelectedInTree();
        DocumentsTab tab = (DocumentsTab) w.window.getTabFolder().getActiveContainer().getSelection().getControl();
        assertTrue(w.waitFor(() -> find(tab, Table.class, t -> true).getItemCount() == 2, 5000), "both listed");
        // The listing shows each DBRef as $ref and $id, adding $db only when a database is set.
        assertEquals("{\"book\": {\"$ref\": \"books\", \"$id\": \"b-12\"}, \"old\": {\"$ref\": \"books\", \"$id\": 7, \"$db\": \"archive\"}}",
                row(tab, "ref.txt").getText(4));

        row(tab, "ref.txt");
        w.answering(() -> click(toolItem(tab, "Edit Metadata...")), dialog -> {
            Text text = find(dialog, Text.class, t -> true);
            // Only the id inside the JSON text is changed; the saved metadata must come back as a
            // DBRef, not as a plain document.
            text.setText(text.getText().replace("b-12", "b-13"));
            press(dialog, "OK");
        });
        assertEquals(new DBRef("books", "b-13"), bucket.find().filter(Filters.eq("filename", "ref.txt")).first().getMetadata().get("book"));
    }
}
