/*
 * Extends Robolectric's runner so that, in the app's instrumented classes, each
 * Calendar.getInstance call passes its result through onFixedDay. onFixedDay moves the result to
 * noon on the day held in the aha.today property. findInterceptors registers the interceptor next
 * to Robolectric's own. The class-loader configuration instruments the app package and keeps
 * CalendarInterceptor out of the sandbox's class loader.
 */
package elleTor.android.AHA;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptor;
import org.robolectric.internal.bytecode.MethodRef;
import org.robolectric.internal.bytecode.MethodSignature;
import org.robolectric.util.Function;

/**
 * Robolectric with the phone's date settable: while the system property aha.today holds a day
 * (yyyyMMdd), Calendar.getInstance() in the app gives that day.
 */
public class FixedDayRunner extends RobolectricTestRunner {

	public FixedDayRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	public static class CalendarInterceptor extends Interceptor {
		public CalendarInterceptor() {
			super(new MethodRef(Calendar.class, "getInstance"));
		}

		/**
		 * Parses the day with hour 12 appended, so for example 20261217 becomes 17 December 2026
		 * at 12:00. Without the property, the calendar is returned unchanged.
		 */
		public static Calendar onFixedDay(Calendar c) throws Exception {
			String day = System.getProperty("aha.today");
			if (day != null)
				c.setTime(new SimpleDateFormat("yyyyMMdd HH").parse(day + " 12"));
			return c;
		}

		@Override
		public Function<Object, Object> handle(MethodSignature signature) {
			// Only the method-handle path is used; getMethodHandle supplies the replacement call.
			throw new UnsupportedOperationException();
		}

		@Override
		public MethodHandle getMethodHandle(String name, MethodType type) throws NoSuchMethodException, IllegalAccessException {
			MethodHandles.Lookup lookup = MethodHandles.lookup();
			// Looks up the real static Calendar method by the name and type being linked, so any
			// getInstance overload keeps its arguments. filterReturnValue then sends the Calendar
			// it returns through onFixedDay.
			return MethodHandles.filterReturnValue(lookup.findStatic(Calendar.class, name, type),
					lookup.findStatic(CalendarInterceptor.class, "onFixedDay", MethodType.methodType(Calendar.class, Calendar.class)));
		}
	}

	@Override
	protected Collection<Interceptor> findInterceptors() {
		List<Interceptor> all = new ArrayList<>(super.findInterceptors());
		// Added to Robolectric's interceptors, not in place of them.
		all.add(new CalendarInterceptor());
		return all;
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.addInstrumentedPackage("elleTor.android.AHA").doNotAcquireClass(CalendarInterceptor.class).build();
	}
}
