/* Stand-in for the maker's library class of this name: only the members that this program calls. */
package com.nimbusds.common.monitor;


import java.util.function.Supplier;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;

import net.jcip.annotations.ThreadSafe;


/**
 * The shared metric registry of the application (Dropwizard Metrics).
 * Registering a metric under a name already in use replaces the former
 * metric, so components that are created again keep working.
 */
@ThreadSafe
public final class MonitorRegistries {


	/**
	 * The metric registry.
	 */
	private static final MetricRegistry METRIC_REGISTRY = new MetricRegistry();


	/**
	 * Returns the shared metric registry.
	 *
	 * @return The metric registry.
	 */
	public static MetricRegistry getMetricRegistry() {

		return METRIC_REGISTRY;
	}


	/**
	 * Registers a metric (meter, timer, gauge, ...), replacing any metric
	 * with the same name.
	 *
	 * @param name   The metric name. Must not be {@code null}.
	 * @param metric The metric. Must not be {@code null}.
	 */
	public static synchronized void register(final String name, final Metric metric) {

		METRIC_REGISTRY.remove(name);
		METRIC_REGISTRY.register(name, metric);
	}


	/**
	 * Registers a gauge reporting the number of entries of a cache or
	 * store, replacing any metric with the same name.
	 *
	 * @param name    The metric name. Must not be {@code null}.
	 * @param counter Supplies the current entry count. Must not be
	 *                {@code null}.
	 */
	public static void registerEntryCountGauge(final String name, final Supplier<? extends Number> counter) {

		register(name, (Gauge<Number>) counter::get);
	}


	/**
	 * Prevents instantiation.
	 */
	private MonitorRegistries() {}
}
