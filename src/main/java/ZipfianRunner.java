import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.rng.sampling.distribution.RejectionInversionZipfSampler;
import org.apache.commons.rng.simple.RandomSource;

public class ZipfianRunner {

    public static void main(String[] args) {

        // Exactly four arguments are expected, and a malformed number throws.
        int itemCount = Integer.parseInt(args[0]);
        long samples = Long.parseLong(args[1]);
        double skew_factor = Double.parseDouble(args[2]);
        boolean bucketize = Boolean.parseBoolean(args[3]);


        // Without a seed, RandomSource.create seeds randomly, so each run gives different counts.
        RejectionInversionZipfSampler zipfSampler = new RejectionInversionZipfSampler(RandomSource.create(RandomSource.MT),itemCount,skew_factor);

        //Writing results to CSV
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH-mm");
        Date today = Calendar.getInstance().getTime();
        // The name has only minute resolution, so a second run within the same minute overwrites
        // the file.
        String filepath = String.format("results_apache_%s.csv",df.format(today));

        //Generating either a bucketized or a ranking distribution

        if(bucketize){
            // At least one item per bucket, so fewer than 100 items don't divide by zero
            long bucket_size = Math.max(1, itemCount / 100);
            long [] buckets = new long[100];
            zipfSampler.samples(samples).forEach(
                    sample -> {
                        // Samples run from 1 to itemCount, so bucket k holds items (k-1)*bucket_size+1 to
                        // k*bucket_size. Any values above 100 * bucket_size also land in
                        // the last bucket.
                        int bucketIndex = (int)Math.min(99,(sample - 1) / bucket_size);
                        buckets[bucketIndex] += 1;
                    }
            );

            //Writing the csv file with a bucketized approach
            try (FileWriter writer = new FileWriter(filepath)) {

                writer.append("bucket_num,cnt,rel_freq\n");

                for(int i = 0;i<100;i++){
                    // Buckets are written as 1 to 100. When samples is 0, rel_freq is NaN.
                    writer.append((i + 1) + "," + buckets[i] + "," + buckets[i] * 1.0 / (samples) + "\n");
                }
            }
            catch (IOException e) {
                System.err.println("Error writing CSV file: " + e.getMessage());
                throw new RuntimeException(e);
            }

            System.out.println("Results written to: " + filepath);
        }

        else {
            IntStream sampleStream =  zipfSampler.samples(samples);

            //Collecting hit counts of values
            Map<Integer,Long> counts = sampleStream.boxed().collect(Collectors.groupingBy(Integer::intValue,Collectors.counting()));

            //Ranking the map from highest values to lowest
            Map<Integer,Long> sortedByOccurrence = counts.entrySet().stream().sorted((e1,e2) -> Long.compare(e2.getValue(),e1.getValue()))
                    .collect(Collectors.toMap(Map.Entry::getKey,Map.Entry::getValue,(e1,e2) -> e1, LinkedHashMap::new));

            //Creating a list of arrays which represents the successive rows
            List<String[]> csvData = new ArrayList<>();

            //Adding column titles
            csvData.add(new String[]{"rank", "cnt", "rel_freq"});

            //Writing all the ranking data in the various rows
            int rank = 1;
            // The LinkedHashMap keeps the descending-count order, so rank is the position here.
            // The order among tied counts is unspecified, and values never sampled get no row.
            for (Map.Entry<Integer, Long> entry : sortedByOccurrence.entrySet()) {
                long count = entry.getValue();
                double relFreq = (double) count / samples;
                csvData.add(new String[]{String.valueOf(rank), String.valueOf(count), String.valueOf(relFreq)});
                rank++;
            }

            //Writing the csv file with a ranking approach
            try  (BufferedWriter writer = new BufferedWriter(new FileWriter(filepath))) {
                for (String[] row : csvData) {
                    writer.write(String.join(",", row));
                    writer.newLine();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

    }
}
