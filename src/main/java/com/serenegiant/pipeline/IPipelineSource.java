package com.serenegiant.pipeline;

/**
 * A source that feeds frames into a pipeline.
 */
public interface IPipelineSource {
	boolean isRunning();
	void release();
	/**
	 * Sets the pipeline that gets this source's frames.
	 */
	void setPipeline(final IPipeline pipeline);
	void start();
	void stop();
}
