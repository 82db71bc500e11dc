/*
 * Abstract base that implements Component and adds no members.
 */
package unnamed;

public abstract class BaseComponent
implements Component {
}
