package evtelio.core;

/**
 * Describes one input or output value of a one-hit command, for generated descriptions.
 */
public class DescriptiveOnehit {
    public String htmlDetail;//mo ta cai gi ve one hit do
    public byte dataType;
    public String variableName;// tên biến dùng truyền dữ liệu một hit đó

    public DescriptiveOnehit() {
    }
}
