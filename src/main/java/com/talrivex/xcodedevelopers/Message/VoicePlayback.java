package com.talrivex.xcodedevelopers.Message;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * One place for voice note playback in the chat: a single active player,
 * prepared asynchronously so a remote file does not block the UI thread.
 *
 * One voice plays at a time: starting a new voice stops the previous one,
 * and the current one can be paused and resumed.
 */
public class VoicePlayback
{
    public interface Listener
    {
        void onProgress(int currentMillis, int durationMillis);

        void onCompleted();
    }

    public enum State
    {
        IDLE, PREPARING, PLAYING, PAUSED
    }

    private MediaPlayer player;
    private String playingUrl;
    /// Position of the voice being played, as passed to play(); -1 when idle.
    private int playingPosition = -1;
    /**
     * Moves IDLE -> PREPARING -> PLAYING <-> PAUSED. stop() returns any state to IDLE.
     */
    private State state = State.IDLE;
    private Listener listener;

    /// Progress callback interval while playing.
    private static final int PROGRESS_INTERVAL_MS = 250;

    /**
     * Created lazily on the main looper, so onProgress always runs on the main thread.
     */
    private Handler progressHandler;
    private Runnable progressRunnable;

    private void startProgress()
    {
        // Removing the previous tick first keeps a single progress chain running.
        stopProgress();
        if (progressHandler == null)
        {
            progressHandler = new Handler(Looper.getMainLooper());
        }
        progressRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                // Playback may have been stopped from inside a callback (a
                // listener may call stop()), so re-check every tick.
                if (player == null || listener == null)
                {
                    return;
                }
                try
                {
                    listener.onProgress(player.getCurrentPosition(), player.getDuration());
                } catch (IllegalStateException e)
                {
                    // player not in a valid state; skip this tick
                }
                // Re-posts itself every 250 ms until stopProgress removes it.
                if (progressHandler != null)
                {
                    progressHandler.postDelayed(progressRunnable, PROGRESS_INTERVAL_MS);
                }
            }
        };
        progressHandler.post(progressRunnable);
    }

    private void stopProgress()
    {
        if (progressHandler != null && progressRunnable != null)
        {
            // Only removes pending posts. A tick that is already running re-checks player and
            // listener itself.
            progressHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    /// @return the current playback position in ms, or -1 when no player is
    /// active or it is in an invalid state.
    public int positionMs()
    {
        if (player == null)
        {
            return -1;
        }
        try
        {
            return player.getCurrentPosition();
        } catch (IllegalStateException e)
        {
            return -1;
        }
    }

    /// @return the current track's duration in ms (MediaPlayer.getDuration),
    /// or -1 when no player is active or it is in an invalid state.
    public int durationMs()
    {
        if (player == null)
        {
            return -1;
        }
        try
        {
            return player.getDuration();
        } catch (IllegalStateException e)
        {
            return -1;
        }
    }

    /// @return the position bound to the current voice, or -1 when idle.
    public int playingPosition()
    {
        return playingPosition;
    }

    /// @return true when the given voice is currently playing.
    public boolean isPlaying(final String url)
    {
        return state == State.PLAYING && url != null && url.equals(playingUrl);
    }

    /// @return true when the given voice is current but paused mid-track.
    public boolean isPaused(final String url)
    {
        return state == State.PAUSED && url != null && url.equals(playingUrl);
    }

    /// Pauses the current voice (it stays the current voice). No-op unless
    /// playing.
    public void pause()
    {
        // A voice that is still PREPARING can't be paused; only a PLAYING one can.
        if (state != State.PLAYING || player == null)
        {
            return;
        }
        try
        {
            if (player.isPlaying())
            {
                player.pause();
            }
            state = State.PAUSED;
        } catch (IllegalStateException e)
        {
            // A player in a bad state is dropped entirely, so the voice becomes IDLE, not PAUSED.
            stop();
            return;
        }
        stopProgress();
    }

    /// Resumes the paused current voice. @return true when playback resumed.
    public boolean resume()
    {
        if (state != State.PAUSED || player == null)
        {
            return false;
        }
        try
        {
            player.start();
        } catch (IllegalStateException e)
        {
            stop();
            return false;
        }
        state = State.PLAYING;
        startProgress();
        return true;
    }

    /// Seeks the current voice to the given position. No-op when idle or in
    /// an invalid state.
    public void seekTo(final int millis)
    {
        // Negative positions are ignored. A seek the player rejects, e.g. while preparing, is
        // dropped silently.
        if (player == null || millis < 0)
        {
            return;
        }
        try
        {
            player.seekTo(millis);
        } catch (IllegalStateException ignored)
        {
        }
    }

    /**
     * Starts playback of a voice note, replacing any previous one.
     *
     * @param url the local path or remote url of the voice
     * @param messageListIndex the position bound to this voice
     *            (playingPosition)
     * @param callback progress/completion callback
     * @return true when preparation started; false on an unusable url
     */
    public boolean play(final String url, final int messageListIndex, final Listener callback)
    {
        if (url == null || url.isEmpty())
        {
            return false;
        }
        // The previous voice is stopped and released before the new source is checked, so a bad
        // url still ends earlier playback.
        stop();
        final MediaPlayer mp = new MediaPlayer();
        try
        {
            mp.setDataSource(url);
        } catch (IOException | IllegalStateException | IllegalArgumentException e)
        {
            mp.release();
            return false;
        }
        // Fields are set before the listeners, so the identity checks against player match this
        // instance.
        state = State.PREPARING;
        player = mp;
        playingUrl = url;
        playingPosition = messageListIndex;
        listener = callback;
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer completed)
            {
                // Completion of a superseded player does not reach the listener.
                if (completed == player && listener != null)
                {
                    listener.onCompleted();
                }
                stop();
            }
        });
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer prepared)
            {
                if (prepared != player)
                {
                    // superseded by a newer play() while preparing
                    return;
                }
                // State turns PLAYING before start(), so a failed start falls through to stop()
                // and ends in IDLE.
                state = State.PLAYING;
                try
                {
                    prepared.start();
                } catch (IllegalStateException e)
                {
                    stop();
                    return;
                }
                startProgress();
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer erroring, int what, int extra)
            {
                if (erroring == player)
                {
                    stop();
                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        try
        {
            // Preparation continues in the background and onPrepared starts playback. Returning
            // true means only that preparation began.
            mp.prepareAsync();
        } catch (IllegalStateException e)
        {
            stop();
            return false;
        }
        return true;
    }

    /**
     * Can be called repeatedly; with no player it only resets the fields. The listener is cleared
     * without onCompleted being called.
     */
    public void stop()
    {
        stopProgress();
        if (player != null)
        {
            try
            {
                // stop() throws when the player never reached a prepared or started state.
                // release() runs either way.
                player.stop();
            } catch (IllegalStateException e)
            {
                // not started, fine
            }
            player.release();
            player = null;
        }
        playingUrl = null;
        playingPosition = -1;
        listener = null;
        state = State.IDLE;
    }
}
