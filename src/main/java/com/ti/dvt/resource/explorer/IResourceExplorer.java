package com.ti.dvt.resource.explorer;

/**
 * A Resource Explorer opened in the workbench, as the open command hands it out.
 */
public interface IResourceExplorer {

	/**
	 * Maximizes the explorer's editor when state is true, and restores it when false.
	 */
	void maximize(boolean state);

	/**
	 * Brings the package, device and topic choices back to their initial state.
	 */
	void reinitialize(boolean hard);
}
