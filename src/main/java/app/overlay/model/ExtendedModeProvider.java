package app.overlay.model;

/**
 * The way graph of a walk simulation, which the map view takes with setSimulationGraph.
 */
public class ExtendedModeProvider extends SimpleModeProvider {
}
