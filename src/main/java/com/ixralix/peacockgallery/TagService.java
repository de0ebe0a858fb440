/*
 * Runs the background indexing job. It walks the camera folder and SD card root for .jpg files and
 * hands new or changed ones to TagManager. It builds automatic albums by clustering taken dates
 * and runs the tag generator on images still marked pending. validate resets state and builds a
 * worker thread, then each isComplete call does one bounded step: scanning, processing queued
 * files with album builds inserted after large batches, and finally tagging leftover pending
 * images on the calling thread. The worker tags pending images alongside until that final phase,
 * when it is stopped and joined.
 */
package com.ixralix.peacockgallery;

import android.content.Context;

import com.ixralix.peacockgallery.heatmap.HeatMap;
import com.ixralix.peacockgallery.heatmap.HeatPoint;
import com.ixralix.peacockgallery.db.ImageDatabase;
import com.ixralix.peacockgallery.db.PhotoRecord;
import com.ixralix.peacockgallery.battery.BatteryMonitor;
import com.ixralix.peacockgallery.service.WorkerService;
import com.ixralix.peacockgallery.util.Notifications;
import com.ixralix.peacockgallery.util.StoragePaths;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

public class TagService extends WorkerService {
  
  /**
   * Set when an album build starts; all static fields are written through the synchronized static
   * helpers.
   */
  static long lastStartTime = 0;
  /**
   * Set when an album build ends; read through getFinishTime.
   */
  static long lastFinishTime = 0;
  /**
   * True while an album build is running.
   */
  static boolean running = false;
  /**
   * True from validate until release.
   */
  static boolean globalSuspended = false;
  /**
   * Progress of the current phase: files handled out of files queued, or pending images tagged out
   * of the snapshot.
   */
  private int progress = 0;
  private int max = 100;
  /**
   * False while scanning; true once the scan has finished and queued files are being processed.
   */
  private boolean processing = false;
  private String statusText = "";
  /**
   * Directories waiting to be listed, taken from the front and extended at the back, so the walk
   * is breadth first.
   */
  private ArrayList<String> pendingDirs = new ArrayList<String>();
  private LinkedList<String> pendingFiles = new LinkedList<String>();
  private TagManager tagManager = null;
  private float batteryStart = 0;
  /**
   * Number of .jpg files queued; scanStep stops once it exceeds 20000.
   */
  private int scannedCount = 0;
  private int dirEntryCount = 0;
  private int dirIndex = 0;
  /**
   * Listing of the directory being scanned; null means the next scanStep opens the next directory.
   */
  private File[] currentEntries = null;
  /**
   * Set once the file queue drained; from then on the run only drains pending images.
   */
  private boolean albumPhase = false;
  /**
   * Images added since the last album build.
   */
  private long batchCount = 0;
  /**
   * While set, isComplete spends each call on buildAlbums before anything else.
   */
  private boolean albumsPending = false;
  /**
   * Path clusters from the heat map; null means the next buildAlbums call starts a new build.
   */
  private LinkedList<LinkedList<String> > albumGroups = null;
  private Iterator<LinkedList<String> > albumIterator = null;
  private String albumName = null;
  private long albumIndex = 0;
  private Iterator<String> albumFileIterator = null;
  /**
   * Paths skipped during processing; validate refills it from the database only when no refresh is
   * due.
   */
  private HashSet<String> knownPaths = new HashSet<String>();
  private Thread workerThread = null;
  /**
   * Selects the smaller album-build threshold until the first build has been triggered.
   */
  private boolean firstBatch = true;
  public static void start(Context context) {
    WorkerService.start(context, TagService.class, null);
  }
  
  private static synchronized void setRunningFlag(boolean run) {
    running = run;
  }
  
  private static synchronized void setGlobalSuspended(boolean suspended) {
    globalSuspended = suspended;
  }

  /**
   * Index of the next image in pendingPhotos, or -1 when no snapshot is active; shared by the
   * worker thread and, in the final phase, the service thread.
   */
  int pendingPos = -1;
  ArrayList<PhotoRecord> pendingPhotos = null;
  
  /**
   * Advances one step and returns true when there is nothing to do. With no snapshot it loads the
   * pending photos and returns false if any exist. Past the snapshot's end it drops it and returns
   * true, so a later call loads a fresh one; otherwise it tags one image. Example: two pending
   * images take four calls: load, tag, tag, end.
   */
  private boolean tagNextPending(boolean showUI) {
    boolean result = true;
    if(-1 == pendingPos) {
      pendingPhotos = tagManager.getPendingPhotos();
      if(pendingPhotos.size() != 0) {
        pendingPos = 0;
        if(showUI) {
          max = pendingPhotos.size();
          progress = 0;
          statusText = getResources().getString(R.string.generating_tags);
        }
        result = false;
      }
    }
    else {
      if(pendingPos >= pendingPhotos.size()) {
        pendingPos = -1;
      }
      else {
        PhotoRecord photoRecord = pendingPhotos.get(pendingPos);
        pendingPos ++;
        if(showUI) {
          progress = pendingPos;
        }
        // The result isn't checked; an image whose tagging fails keeps its marker and reappears in
        // a later snapshot.
        tagManager.tagImage(photoRecord.path, photoRecord.id);
        result = false;
      }
    }
    return result;
  }

  public static synchronized long getFinishTime() {
    return lastFinishTime;
  }
  
  public static synchronized boolean isRunningFlag() {
    return running;
  }
  
  public static synchronized boolean isGlobalSuspended() {
    return globalSuspended;
  }

  @Override
  protected final int getNotificationId() {
    return 7203;
  } 

  private static synchronized void markFinishTime() {
    lastFinishTime = System.currentTimeMillis();
  }
  
  private static synchronized void markStartTime() {
    lastStartTime = System.currentTimeMillis();
  }
  
  /**
   * Stepwise, returning true when done. The first call clears all album tags and clusters every
   * photo by taken date through HeatMap; it returns true at once when there are no clusters. Each
   * later call tags one file or moves to the next cluster, and returns true when clusters run out.
   * Any Throwable ends the build.
   */
  private boolean buildAlbums() {
    boolean result = true;
    try {
      if(null == albumGroups) {
        markStartTime();
        setRunningFlag(true);
        albumIterator = null;
        albumName = null;
        albumIndex = 0;
        LinkedList<HeatPoint> heatPoints = new LinkedList<HeatPoint>();
        TagManager.getInstance().clearTags(ImageDatabase.TagType.ALBUM);
        LinkedList<PhotoRecord> allPhotos = TagManager.getInstance().getAllPhotos();
        for(PhotoRecord photo: allPhotos) {
          heatPoints.add(new HeatPoint(photo.takenDate, photo.path));
        }
        HeatMap heatMap = new HeatMap(heatPoints);
        albumGroups = heatMap.getClusters();
        if(albumGroups.size() == 0) {
          setRunningFlag(false);
          return true;
        }
        albumIterator = albumGroups.iterator();
        statusText = getResources().getString(R.string.automatic_albums);
        return false;
      }
      if(null == albumFileIterator) {
        if(!albumIterator.hasNext()) {
          return true;
        }
        else {
          albumName = null;
          albumIndex ++;
          albumFileIterator = albumIterator.next().iterator();
        }
      }
      if(albumFileIterator.hasNext()) {
        String path = albumFileIterator.next();
        // The album name comes from the cluster's first file: its lowercase file name without
        // .jpg, an underscore and the cluster number. For example, /DCIM/IMG_7.JPG in cluster 2
        // gives img_7_2, and a path without a slash gives 2_2.
        if(null == albumName) {
          StringBuilder builder = new StringBuilder();
          String albumNameCandidate = String.valueOf(albumIndex);
          int lastSlashPos = path.lastIndexOf("/");
          if(-1 != lastSlashPos) {
            albumNameCandidate = path.substring(lastSlashPos + 1).toLowerCase().replace(".jpg", "");
          }
          albumName = builder.append(albumNameCandidate).append("_").append(albumIndex).toString();
        }
        TagManager.getInstance().tagFile(path, ImageDatabase.TagType.ALBUM, albumName);
        result = false;
      }
      else {
        albumFileIterator = null;
        result = false;
      }
    } catch(Throwable e) {
      result = true;
    }
    return result;
  }
  
  /**
   * Does one unit of scan work and returns true when the scan is over: more than 20000 files
   * queued or no directories left. A call either lists the next directory or examines one entry,
   * queueing subdirectories and names ending in .jpg in any letter case.
   */
  private boolean scanStep() {
    boolean result = true;
    if(scannedCount > 20000) {
      return result;
    }
    if(null == currentEntries) {
      if(pendingDirs.size() <= 0) {
        return result;
      }
      dirIndex = 0;
      dirEntryCount = 0;
      String currentDirPath = pendingDirs.remove(0);
      result = false;
      try {
        File currentDir = new File(currentDirPath);
        // listFiles returns null for an unreadable directory. The length access then throws and
        // the catch leaves currentEntries null, so the next call moves to the next directory.
        currentEntries = currentDir.listFiles();
        dirEntryCount = currentEntries.length;
      }
      catch(Exception ex) {
      }
    }
    else {
      if(dirIndex >= dirEntryCount) {
        currentEntries = null;
      }
      else {
        File entry = currentEntries[dirIndex];
        if(entry.isDirectory()) {
          pendingDirs.add(entry.getPath());
        }
        else {
          String entryName = entry.getName().toLowerCase();
          if(entryName.endsWith(".jpg")) {
            scannedCount ++;
            pendingFiles.add(entry.getPath());
          }
        }
        dirIndex ++;
      }
      result = false;
    }
    return result;
  }
  
  /**
   * Resets every per-run field and records the battery level that shouldStop compares against. It
   * queues the camera folder and SD card root when present. The worker thread is created here but
   * started by isComplete. Returns false only when TagManager cannot be created.
   */
  @Override
  protected final boolean validate(String[] args) {
    boolean result = false;
    setGlobalSuspended(true);
    setRunningFlag(false);
    firstBatch = true;
    albumGroups = null;
    batchCount = 0;
    pendingPos = -1;
    albumPhase = false;
    progress = 0;
    max = 100;
    processing = false;
    statusText = getResources().getString(R.string.searching_images);
    pendingFiles.clear();
    pendingDirs.clear();
    scannedCount = 0;
    batteryStart = BatteryMonitor.batteryPercent(this);
    ArrayList<String> rootDirPaths = new ArrayList<String>();
    String cameraFolder = StoragePaths.getCameraFolder();
    String sdCardRoot = StoragePaths.getSdCardRoot(App.getContext());
    if(null != cameraFolder) {
      rootDirPaths.add(cameraFolder);
    }
    if(null != sdCardRoot) {
      rootDirPaths.add(sdCardRoot);
    }
    pendingDirs = rootDirPaths;
    if(null == tagManager) {
      try {
        tagManager = TagManager.getInstance();
      } catch(Exception exception) {
        return result;
      }
    }
    if(!AppPrefs.getInstance().isRefreshDue()) {
      knownPaths = new HashSet<String>(tagManager.getAllPaths());
    }
    workerThread = new Thread((new Runnable() {
      @Override
      public final void run() {
        // Sleeps 500 ms at a time while suspended and exits once finished. Otherwise it tags up to
        // three pending images per pass, pausing 2500 ms whenever tagNextPending reports nothing
        // to do.
        while(true) {
          if(TagService.this.isSuspended()) {
            try {
              Thread.sleep(500);
              continue;
            } catch (InterruptedException e) {
              // interrupted while suspended: check below whether the service finished
            }
          }
          if(TagService.this.isFinished()) {
            return;
          }
          for(int i = 0; i < 3; i ++) {
            if(TagService.this.tagNextPending(false)) {
              try {
                Thread.sleep(2500);
              } catch (InterruptedException e) {
              }
              break;
            }
          }
        }
      }
    }));
    result = true;
    return result;
  }
  
  boolean needsThreadStart = true;
  
  /**
   * Returns true when the run should end. An album build takes precedence, then the final pending
   * phase, then file processing, and before processing a scan step.
   */
  @Override
  protected final boolean isComplete() {
    boolean result = false;
    if(needsThreadStart) {
      needsThreadStart = false;
      workerThread.start();
    }
    // After a finished build, the finish time, cleared store, heat-map mark and null albumGroups
    // prepare for the next build. Returning false lets the next call resume processing or enter
    // the final phase.
    if(albumsPending) {
      if(buildAlbums()) {
        markFinishTime();
        albumsPending = false;
        albumGroups = null;
        App.getStore().clear();
        setRunningFlag(false);
        AppPrefs.getInstance().markHeatMap();
        if(processing) {
          statusText = getResources().getString(R.string.processing_images);
        }
        result = false;
      }
      else {
        result = false;
      }
    }
    else {
      // The worker must be stopped and joined before this thread calls tagNextPending, since both
      // share pendingPos and pendingPhotos. pendingPos is reset so a fresh snapshot is taken, and
      // the run ends when that snapshot is empty.
      if(albumPhase) {
        if(null != workerThread) {
          markFinished();
          workerThread.interrupt();
          result = true;
          try {
            workerThread.join();
          } catch (InterruptedException e) {
            return result;
          }
          workerThread = null;
          pendingPos = -1;
        }
        result = tagNextPending(true);
      }
      else {
        if(processing) {
          // Up to 10 files per call, but while knownPaths is empty the loop breaks after each
          // file, so only one is handled per call.
          int filesPerStep = 10;
          for(int i = 0; i < filesPerStep; i++) {
            boolean fileFinished = false;
            if(pendingFiles.size() <= 0) {
              fileFinished = true;
              result = true;
            }
            else {
              String filePath = pendingFiles.remove(0);
              progress ++;
              if(knownPaths.contains(filePath)) {
                result = false;
              }
              else {
                File file = new File(filePath);
                long checksum = tagManager.checksumIfChanged(file.getPath());
                // 0 means unchanged or unreadable, so nothing is added.
                if(0 != checksum) {
                  // The first album build waits for more than 280 new images, later ones for more
                  // than 700: the 281st addition sets albumsPending.
                  int minBatch = 700;
                  if(firstBatch) {
                    minBatch = 280;
                  }
                  batchCount ++;
                  // A failed insert is reported as low free space and ends the run at once.
                  if(!tagManager.addImage(file.getPath(), Long.valueOf(checksum))) {
                    Notifications.showNotification(this, null, getResources().getString(R.string.not_enough_free_space), 7608);
                    fileFinished = true;
                    result = true;
                    return result;
                  }
                  else {
                    // after a batch of new images, build albums before continuing
                    if(minBatch < batchCount) {
                      firstBatch = false;
                      batchCount = 0;
                      albumsPending = true;
                    }
                    result = false;
                  }
                }
                else {
                  result = false;
                }
              }
            }
            // With no known paths, draining the queue leads to the final album build and pending
            // phase. With known paths, each further empty check sets result to true, and the run
            // ends without them.
            boolean appHasPhotos = knownPaths.size() != 0;
            if(fileFinished && !appHasPhotos) {
              AppPrefs.getInstance().markFinished();
              albumPhase = true;
              albumsPending = true;
              result = false;
              break;
            }
            else {
              if((knownPaths.size() == 0) || albumsPending) {
                break;
              }
            }
          }
        }
        else {
          // Once the scan is done, progress restarts against the number of queued files.
          boolean stepFinished = scanStep();
          if(stepFinished) {
            processing = true;
            progress = 0;
            max = this.pendingFiles.size();
            statusText = getResources().getString(R.string.processing_images);
          }
          result = false;
        }
      }
    }
    return result;
  }

  /**
   * Marks the service finished and interrupts the worker, then waits up to 20000 ms for it to end.
   * The thread reference is dropped either way, and the queues and flags are cleared.
   */
  @Override
  protected final void release() {
    setGlobalSuspended(false);
    markFinished();
    if(null != workerThread) {
      workerThread.interrupt();
      try {
        workerThread.join(20000);
      } catch (InterruptedException e) {
      }
      workerThread = null;
    }
    tagManager = null;
    pendingFiles.clear();
    pendingDirs.clear();
    AppPrefs.getInstance().markStop();
    setRunningFlag(false);
  }

  /**
   * Shows the bare status while no pending snapshot is active and the service is scanning or
   * building albums; otherwise it appends progress, e.g. status 12/300.
   */
  @Override
  protected final String getStatusText() {
    String result = null;
    if(((-1 == pendingPos) || (null == pendingPhotos)) && (!processing || albumsPending)) {
      result = statusText;
    }
    else {
      result = String.format("%s %d/%d", statusText, progress, max);
    }
    return result;
  }

  @Override
  protected final int getProgress() {
    return progress;
  }

  @Override
  protected final int getMax() {
    return max;
  }

  @Override
  protected final Class getServiceClass() {
    return TagService.class;
  }

  /**
   * Stops when the battery is below 30 percent and more than 40 images are stored, or when more
   * than 25 points were used since validate, e.g. 80 down to 54. A negative reading skips both
   * checks.
   */
  @Override
  protected final boolean shouldStop() {
    boolean result = true;
    float batteryEnd = BatteryMonitor.batteryPercent(this);
    if((0 <= batteryEnd) && (batteryEnd < 30)) {
      try {
        if(40 < tagManager.countImages()) {
          Notifications.showNotification(this, null, getResources().getString(R.string.battery_too_low), 7603);
          return result;
        }
      }
      catch(Throwable e) {
        // ignored; the battery usage check below still applies
      }
    }
    if((0 <= batteryEnd) && (batteryStart - batteryEnd) > 25) {
      Notifications.showNotification(this, null, getResources().getString(R.string.too_much_battery_used), 7609);
    }
    else {
      result = false;
    }
    return result;
  }  
}
