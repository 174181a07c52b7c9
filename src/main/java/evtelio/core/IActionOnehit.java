/*
 * Factory contract whose create supplies a OneHitProcessing handler to the caller.
 */
package evtelio.core;

public interface IActionOnehit {

    OneHitProcessing create();
}
