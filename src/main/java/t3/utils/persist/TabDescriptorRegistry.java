package t3.utils.persist;

/** TODO */
public class TabDescriptorRegistry {
}
