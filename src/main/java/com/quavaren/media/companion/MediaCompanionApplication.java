package com.quavaren.media.companion;

import android.content.Intent;

/**
 * Implemented by an Application that wants a companion service bound to MediaService.
 */
public interface MediaCompanionApplication {
	/**
	 * The intent MediaService binds to; its service must be a MediaCompanionService.
	 */
	Intent getMediaCompanionIntent();
}
