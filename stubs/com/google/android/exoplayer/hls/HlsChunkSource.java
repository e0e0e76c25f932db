// Stand-in for ExoPlayer v1 (com.google.android.exoplayer): not the real library; only the members
// this app calls, written from its callers.
package com.google.android.exoplayer.hls;

import android.net.Uri;

import com.google.android.exoplayer.C;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.ChunkSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmInitData;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.UriDataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Tracks of an HLS stream: one adaptive video track (the enabled variants; its format is the one
 * with the highest bandwidth), the audio renditions (or one muxed audio track) and the
 * closed-caption renditions. Preparing loads the first enabled variant's media playlist for the
 * duration and the segments, which are then loaded one by one from the position played.
 */
public class HlsChunkSource implements ChunkSource {
  private final UriDataSource dataSource;
  private final String playlistUrl;
  private final HlsPlaylist playlist;
  private final int[] variantIndices;
  private final List<Format> formats = new ArrayList<>();
  private long durationUs = C.UNKNOWN_TIME_US;
  private HlsMediaPlaylist media;
  private int nextSegment;
  private long bufferStartUs;
  private volatile long bufferedUs = Long.MAX_VALUE;

  /**
   * The bandwidth meter, adaptive mode and audio capabilities are ignored in this stub, so only
   * the first enabled variant's media playlist is ever loaded, whereas the library's source
   * switches variants by measured bandwidth.
   */
  public HlsChunkSource(UriDataSource dataSource, String playlistUrl, HlsPlaylist playlist,
      BandwidthMeter bandwidthMeter, int[] variantIndices, int adaptiveMode,
      AudioCapabilities audioCapabilities) {
    this.dataSource = dataSource;
    this.playlistUrl = playlistUrl;
    this.playlist = playlist;
    this.variantIndices = variantIndices;
  }

  @Override
  public long prepare() throws IOException {
    HlsPlaylist mediaPlaylist = playlist;
    long bytes = 0;
    boolean muxedAudio = true;
    if (playlist instanceof HlsMasterPlaylist) {
      HlsMasterPlaylist master = (HlsMasterPlaylist) playlist;
      Variant first = null;
      Format video = null;
      for (int i = 0; i < master.variants.size(); i++) {
        if (variantIndices != null && !contains(variantIndices, i)) {
          continue;
        }
        Variant variant = master.variants.get(i);
        first = first == null ? variant : first;
        video = video == null || variant.format.bitrate > video.bitrate ? variant.format : video;
      }
      if (video != null) {
        formats.add(video);
      }
      for (Variant rendition : master.renditions) {
        muxedAudio &= !rendition.format.mimeType.startsWith("audio/");
        formats.add(rendition.format);
      }
      mediaPlaylist = null;
      if (first != null) {
        String url = URI.create(playlistUrl).resolve(first.url).toString();
        byte[] data = ChunkSource.read(dataSource.open(Uri.parse(url)));
        bytes = data.length;
        mediaPlaylist = new HlsPlaylistParser().parse(url, new ByteArrayInputStream(data));
      }
    } else {
      formats.add(new Format("0", "video/avc", -1, -1, -1, -1, -1, -1, null, null, null, null));
    }
    if (muxedAudio) {
      formats.add(new Format("audio", "audio/mp4a-latm", -1, -1, -1, -1, -1, -1, null, null, null, null));
    }
    if (mediaPlaylist instanceof HlsMediaPlaylist) {
      this.media = (HlsMediaPlaylist) mediaPlaylist;
      // A live media playlist is read once and never reloaded in this stub, whereas the library
      // refreshes live playlists as they grow.
      durationUs = this.media.live ? C.UNKNOWN_TIME_US : this.media.durationUs;
      bufferedUs = startTimeUs(0);
    }
    return bytes;
  }

  /** Long.MAX_VALUE past the last segment. */
  private long startTimeUs(int segment) {
    return segment < media.segments.size() ? media.segments.get(segment).startTimeUs : Long.MAX_VALUE;
  }

  @Override
  public long getBufferedPositionUs() {
    return bufferedUs;
  }

  @Override
  public long loadNextSegment() throws IOException {
    String url = URI.create(media.baseUri).resolve(media.segments.get(nextSegment).url).toString();
    long bytes = ChunkSource.read(dataSource.open(Uri.parse(url))).length;
    bufferedUs = startTimeUs(++nextSegment);
    return bytes;
  }

  @Override
  public void seekTo(long positionUs) {
    if (media == null || (positionUs >= bufferStartUs && positionUs < bufferedUs)) {
      return;
    }
    nextSegment = 0;
    while (startTimeUs(nextSegment + 1) <= positionUs) {
      nextSegment++;
    }
    bufferStartUs = bufferedUs = startTimeUs(nextSegment);
  }

  private static boolean contains(int[] values, int value) {
    for (int v : values) {
      if (v == value) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int getTrackCount() {
    return formats.size();
  }

  @Override
  public Format getFormat(int track) {
    return formats.get(track);
  }

  @Override
  public long getDurationUs() {
    return durationUs;
  }

  @Override
  public DrmInitData getDrmInitData() {
    return null;
  }

  @Override
  public InputStream open(int track) throws IOException {
    throw new IOException("HLS tracks are not read whole");
  }
}
