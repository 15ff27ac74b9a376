// Stand-in for Distant Horizons' start-up: fills DhApi.Delayed once DH is ready.
package com.seibel.distanthorizons.core.api.internal;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.common.wrappers.WrapperFactory;
import com.seibel.distanthorizons.core.api.external.methods.config.DhApiConfig;
import com.seibel.distanthorizons.core.util.threading.ThreadPoolUtil;

/**
 * DH's own set-up, as far as mods see it: a host calls {@link #init()} once DH would have started,
 * before firing level events, so {@code DhApi.Delayed.configs} and {@code wrapperFactory} are set.
 */
public final class SharedApi {

    private SharedApi() {
    }

    /** Installs DH's config and wrapper factory; calling it again keeps what is there. */
    public static synchronized void init() {
        if (DhApi.Delayed.configs == null) {
            DhApi.Delayed.configs = new DhApiConfig();
        }
        if (DhApi.Delayed.wrapperFactory == null) {
            DhApi.Delayed.wrapperFactory = WrapperFactory.INSTANCE;
        }
        // DH's world generators run on its own pool, which it sets up as it starts.
        ThreadPoolUtil.setupThreadPools();
    }
}
