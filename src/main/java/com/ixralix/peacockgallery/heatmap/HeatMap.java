/*
 * Groups tagged timestamps into fixed-width time buckets and finds clusters, which are runs of
 * buckets opened by one unusually busy bucket. The constructor runs computeRange to fix the first
 * and last bucket, then fillBuckets to drop each point's tag into its bucket, then sets the busy
 * threshold. It throws when the input gives no usable range or threshold. getClusters then scans
 * the buckets in order and returns each cluster's tags.
 */
package com.ixralix.peacockgallery.heatmap;

import com.ixralix.peacockgallery.util.ObjectBuffer;

import java.util.LinkedList;
import java.util.List;

public final class HeatMap {

  private long minBucket;
  private long maxBucket;
  private long bucketRange;
  /**
   * A bucket must hold more than this many tags to open a cluster.
   */
  private long threshold = 0;
  private long nonEmptyBuckets = 0;
  private long bucketedPoints = 0;
  private long bucketMillis = 10800000; // 3h in ms
  /**
   * Largest allowed distance between the first and last bucket, counted in buckets.
   */
  private long maxSpan = 292000;
  /**
   * Starting value of a cluster's left counter. A cluster survives this many buckets smaller than
   * its opening bucket and closes on the next smaller one.
   */
  private long minRun = 7;
  /**
   * Slot i holds the tags of bucket minBucket + i; empty buckets stay null.
   */
  private ObjectBuffer<LinkedList<String>> buckets;

  public HeatMap(List<HeatPoint> points) throws Exception {
    if (points.size() == 0) {
      throw new Exception("bad param given heatmap");
    }

    computeRange(points);

    fillBuckets(points);

    if (0 != nonEmptyBuckets) {
      // The threshold is 80% of the mean tags per non-empty bucket. For example, 100 points over
      // 10 buckets gives 8. Skipped points do not count. If the result rounds down to 0, the
      // constructor throws.
      threshold = (long) ((double) bucketedPoints / (double) nonEmptyBuckets * 0.8);
    }

    if (0 == threshold) {
      throw new Exception("Bad list given to heat map");
    }
  }

  private void fillBuckets(List<HeatPoint> points) throws Exception {
    // bucketRange + 1 slots cover minBucket to maxBucket inclusive. Points in bucket 0 are skipped
    // here just as in computeRange, so the range check below is not expected to trip.
    buckets = new ObjectBuffer<>((int) bucketRange + 1);
    long currentBucket;
    long bucketIdx;
    for (HeatPoint p : points) {
      currentBucket = p.timestamp / bucketMillis;
      if (0 == currentBucket) {
        continue;
      }

      if (currentBucket > maxBucket || currentBucket < minBucket) {
        throw new Exception("Unexpected error at heat map");
      }

      bucketIdx = currentBucket - minBucket;

      if (null == buckets.slots[(int) bucketIdx]) {
        buckets.slots[(int) bucketIdx] = new LinkedList<>();
        nonEmptyBuckets++;
      }

      ((LinkedList<String>) buckets.slots[(int) bucketIdx]).add(p.tag);
      bucketedPoints++;
    }
  }

  private void computeRange(List<HeatPoint> points) throws Exception {
    long currentBucket;
    long minCandidate = Long.MAX_VALUE;
    long maxCandidate = 0;
    for (HeatPoint p : points) {
      currentBucket = p.timestamp / bucketMillis;
      if (0 == currentBucket) {
        continue;
      }
      if (currentBucket < minCandidate) {
        minCandidate = currentBucket;
      }

      if (maxCandidate < currentBucket) {
        maxCandidate = currentBucket;
      }
    }

    // Throws when no point lands past bucket 0, when all points share one bucket (buckets 5 and 5
    // give span 0), or when the span exceeds maxSpan.
    if (Long.MAX_VALUE == minCandidate || 0 == maxCandidate || minCandidate == maxCandidate || minCandidate > maxCandidate || (maxCandidate - minCandidate) > maxSpan) {
      throw new Exception("Size exception in heat map");
    }

    maxBucket = maxCandidate;
    minBucket = minCandidate;
    bucketRange = maxBucket - minBucket;
  }

  /**
   * Each following bucket is compared against the size of the bucket that opened its cluster,
   * because prevBucketSize is set only there.
   */
  public final LinkedList<LinkedList<String>> getClusters() {
    LinkedList<LinkedList<String>> result = new LinkedList<>();
    LinkedList<String> currentCluster = null;
    LinkedList<String> currentTemp = null;

    long thisBucketSize = 0, prevBucketSize = 0, left = 0;

    for (long i = 0; i <= bucketRange; i++) {

      thisBucketSize = 0;

      if (null != buckets.slots[(int) i]) {
        thisBucketSize = ((LinkedList<String>) buckets.slots[(int) i]).size();
      }

      // Example with threshold 8 and sizes 10, 12, 3, 0, 11. Bucket 10 opens with left 7, and 12
      // joins directly. 3 also joins, since left is still 7 when checked, then left drops to 6. 0
      // drops it to 5. 11 goes to currentTemp and, being at least 10, flushes currentTemp into the
      // cluster.
      if (null != currentCluster) // In a cluster
      {
        if (0 < left) {
          if (0 < thisBucketSize) {
            if (minRun == left) {//No gap yet, so the bucket belongs to the cluster
              for (String s : (LinkedList<String>) buckets.slots[(int) i]) {
                currentCluster.add(s);
              }
            } else {//Inside a gap: hold the items until the cluster picks up again
              for (String s : (LinkedList<String>) buckets.slots[(int) i]) {
                currentTemp.add(s);
              }
            }
          }
        }

        // Each bucket smaller than the opening one spends one unit of left. Once left is 0, the
        // next smaller bucket ends the cluster, which is kept only with more than five tags. While
        // left is 0, buckets add nothing.
        if (thisBucketSize < prevBucketSize) {
          if (left > 0) {
            left--;
          } else {
            if (currentCluster.size() > 5) {
              result.add(currentCluster);
            }
            currentCluster = null;
            prevBucketSize = 0;
          }
        } else {
          // A bucket at least as large as the opening one confirms the gap, moving the held items
          // into the cluster.
          for (String s : currentTemp) {
            currentCluster.add(s);
          }

          currentTemp.clear();
        }
      } else if (thisBucketSize > threshold) {
        currentCluster = new LinkedList<>();
        currentTemp = new LinkedList<>();
        left = minRun;
        //Start a new cluster with this bucket's content
        for (String s : (LinkedList<String>) buckets.slots[(int) i]) {
          currentCluster.add(s);
        }

        prevBucketSize = thisBucketSize;
      }
    }

    // A cluster still open after the last bucket is kept whatever its size; items still held in
    // currentTemp stay out of it.
    if (null != currentCluster) {
      result.add(currentCluster);
    }

    return result;
  }

}
