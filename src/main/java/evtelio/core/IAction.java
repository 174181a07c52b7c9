/*
 * Declares one action with no arguments and no result, run through perform.
 */
package evtelio.core;

public interface IAction {

    void perform();
}
