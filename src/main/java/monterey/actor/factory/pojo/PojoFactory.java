package monterey.actor.factory.pojo;

/**
 * The actor factory strategy for plain Java actors.
 */
public class PojoFactory
{
}
