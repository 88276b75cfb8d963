/*
 * Tests ZipfianRunner by calling its main with four arguments and checking the CSV it leaves in
 * the working directory. The fourth argument picks the layout: true gives a bucket_num table of
 * 100 rows, and false gives a rank table. Each data row's counts must add up to the second
 * argument. Each run's file is deleted after it is read.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

public class ZipfianRunnerTest {

    // Runs the program as it is started, then reads and deletes the CSV that it wrote: the newest
    // one, as earlier runs may have left theirs in the working directory.
    private static List<String> run(String... args) throws IOException {
        ZipfianRunner.main(args);
        File[] files = new File(".").listFiles((dir, name) -> name.matches("results_apache_.*\\.csv"));
        // If no matching file exists, orElseThrow fails the test with NoSuchElementException.
        Path written = Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).orElseThrow().toPath();
        List<String> lines = Files.readAllLines(written);
        Files.delete(written);
        return lines;
    }

    private static long count(String line) {
        // The count is the second comma-separated field, so only data rows may be passed here,
        // since the header is not a number.
        return Long.parseLong(line.split(",")[1]);
    }

    @Test
    public void bucketizeWritesHundredBuckets() throws IOException {
        List<String> lines = run("1000", "10000", "1.0", "true");
        assertEquals("bucket_num,cnt,rel_freq", lines.get(0));
        // This is one header line plus exactly 100 bucket rows.
        assertEquals(101, lines.size());
        long total = 0;
        for (int i = 1; i <= 100; i++) {
            assertEquals(String.valueOf(i), lines.get(i).split(",")[0]);
            total += count(lines.get(i));
        }
        // Every draw lands in some bucket, so the counts add up to the second argument.
        assertEquals(10000, total);
    }

    @Test
    public void bucketizeFewItemsPutsItemKInBucketK() throws IOException {
        List<String> lines = run("50", "10000", "1.0", "true");
        for (int i = 2; i <= 100; i++) {
            assertTrue(count(lines.get(1)) > count(lines.get(i)));
            if (i > 50) {
                // With 50 items, buckets 51 to 100 must stay empty.
                assertEquals(0, count(lines.get(i)));
            }
        }
    }

    @Test
    public void bucketizeFailsWhenCsvCannotBeWritten() throws IOException {
        // Directories under this and the next minute's file name stand in the CSV's way.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        long now = System.currentTimeMillis();
        List<Path> blockers = List.of(Path.of("results_apache_" + df.format(new Date(now)) + ".csv"),
                Path.of("results_apache_" + df.format(new Date(now + 60000)) + ".csv"));
        for (Path blocker : blockers) {
            Files.createDirectories(blocker);
        }
        try {
            // A directory at the target path makes the write fail, and the failure must escape
            // main as a RuntimeException.
            assertThrows(RuntimeException.class, () -> ZipfianRunner.main(new String[]{"1000", "100", "1.0", "true"}));
        } finally {
            // This cleanup runs even if the assertion fails, so leftover directories cannot block
            // later writes in the same minute.
            for (Path blocker : blockers) {
                Files.delete(blocker);
            }
        }
    }

    @Test
    public void rankingWritesCountsInDescendingOrder() throws IOException {
        List<String> lines = run("50", "10000", "1.0", "false");
        assertEquals("rank,cnt,rel_freq", lines.get(0));
        long total = 0;
        // Unlike buckets, the number of rank rows is not fixed here.
        for (int i = 1; i < lines.size(); i++) {
            assertEquals(String.valueOf(i), lines.get(i).split(",")[0]);
            if (i > 1) {
                // Equal neighbours are allowed, so counts only need to be non-increasing.
                assertTrue(count(lines.get(i)) <= count(lines.get(i - 1)));
            }
            total += count(lines.get(i));
        }
        assertEquals(10000, total);
    }
}
