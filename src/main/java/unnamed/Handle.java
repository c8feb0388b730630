package unnamed;

/**
 * The type of script handle values (slot type 4): engines and the objects they hand to scripts.
 */
public interface Handle
{
}
