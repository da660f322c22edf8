package oz;

import static org.junit.Assert.assertArrayEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Test helper: runs a task for keys 0 to 3 on four threads at once, each many times, against its result when run alone. */
public class Parallel {

	public interface Task {
		byte[] run(int key) throws Exception;
	}

	public static void check(Task task) throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<?>> runs = new ArrayList<>();
			for (int key = 0; key < 4; key++) {
				final int k = key;
				final byte[] alone = task.run(k);
				runs.add(pool.submit(() -> {
					for (int i = 0; i < 200; i++) assertArrayEquals(alone, task.run(k));
					return null;
				}));
			}
			for (Future<?> run : runs) run.get();
		} finally {
			pool.shutdownNow();
		}
	}
}
