/*
 * A producer of items of type T that reports through a WorkHandler.
 */
package garrarix.parsing.interfaces;

public interface Worker <T> {

	 interface WorkHandler <T>{
		void reportBack(T item);
		void onException(Exception ex);
		void onMessage(String msg);
	}

	WorkHandler<T> handler();

}
