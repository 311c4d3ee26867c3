/*
 * Supplies playlist data sources to a player's data source chain. Each created source shares this
 * factory's OkHttp client and user agent, and gets its own fresh ICY data source from the upstream
 * factory to play the entry it resolves.
 */
package com.quavaren.media.exo;

import com.google.android.exoplayer2.upstream.DataSource;

import okhttp3.OkHttpClient;

/**
 * Makes PlaylistHttpDataSources whose entries play through ICY data sources.
 */
public class PlaylistHttpDataSourceFactory implements DataSource.Factory {
	private final OkHttpClient _client;
	private final String _userAgent;
	private final IcyHttpDataSourceFactory _upstreamFactory;

	public PlaylistHttpDataSourceFactory(OkHttpClient client, String userAgent,
	                                     IcyHttpDataSourceFactory upstreamFactory) {
		_client = client;
		_userAgent = userAgent;
		_upstreamFactory = upstreamFactory;
	}

	@Override
	public DataSource createDataSource() {
		return new PlaylistHttpDataSource(_client, _userAgent, _upstreamFactory.createDataSource());
	}
}
