/*
 * A worker producing ByteBuffers, whose handler also learns when its source stops.
 */
package garrarix.parsing.interfaces;

import java.nio.ByteBuffer;

public interface Target extends Worker<ByteBuffer> {

	void run();

	interface TargetHandler extends Worker.WorkHandler<ByteBuffer>{
		void onSourceInterrupted();
	}

}
