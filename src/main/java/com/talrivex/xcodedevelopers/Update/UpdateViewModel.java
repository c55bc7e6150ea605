/*
 * Connects the shared UpdateRepository to an UpdateView and decides whether a fetched config
 * counts as an update. It counts only when it is enabled and its versionCode is above 73.
 * checkForUpdate reports every outcome to the view and ignores repeat calls while a fetch is
 * pending. checkForUpdateSilent reports only an available update, to its own callback.
 */
package com.talrivex.xcodedevelopers.Update;

public class UpdateViewModel {
    private final UpdateRepository repository;
    private UpdateView view;

    /**
     * Volatile so that a reset written inside a repository callback is seen by whichever thread
     * calls checkForUpdate next.
     */
    private volatile boolean loading;

    public UpdateViewModel() {
        // The repository is read once here, so a later setInstance does not affect this model.
        this.repository = UpdateRepository.getInstance();
        this.loading = false;
    }

    /**
     * Checks if an update is available
     */
    public void checkForUpdate() {
        if (loading) return;
        loading = true;

        try {
            repository.fetchUpdateConfig(new UpdateRepository.UpdateConfigCallback() {
                @Override
                public void onConfigLoaded(UpdateRepository.UpdateConfig config) {
                    loading = false;
                    // Check if update is needed based on version code
                    if (config.isEnabled() && config.getVersionCode() > 73) {
                        if (view != null) view.onUpdateConfigLoaded(config);
                    } else {
                        if (view != null) view.onUpdateNotAvailable();
                    }
                }

                @Override
                public void onError(Throwable error) {
                    loading = false;
                    if (view != null) view.onError(error);
                }
            });
        } catch (RuntimeException error) {
            // Clearing the flag when fetchUpdateConfig throws right away keeps later checks from
            // being ignored for good.
            loading = false;
            if (view != null) view.onError(error);
        }
    }

    /**
     * Silently checks for updates
     */
    public void checkForUpdateSilent(UpdateSilentCallback callback) {
        // Has no loading guard, so every call sends its own request; callback must be non-null
        // whenever an update is found.
        repository.fetchUpdateConfig(new UpdateRepository.UpdateConfigCallback() {
            @Override
            public void onConfigLoaded(UpdateRepository.UpdateConfig config) {
                if (config.isEnabled() && config.getVersionCode() > 73) {
                    callback.onUpdateAvailable(config);
                }
            }

            @Override
            public void onError(Throwable error) {
                // Silently ignore errors
            }
        });
    }

    /**
     * The view field is read when each result arrives, so setting null drops results that are
     * still pending.
     */
    public void setView(UpdateView view) {
        this.view = view;
    }

    public interface UpdateView {
        void onUpdateConfigLoaded(UpdateRepository.UpdateConfig config);
        void onUpdateNotAvailable();
        void onError(Throwable error);
    }

    public interface UpdateSilentCallback {
        void onUpdateAvailable(UpdateRepository.UpdateConfig config);
    }
}
