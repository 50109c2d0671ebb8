// Host stand-in: the new operation.
package kd.bos.form.operate;

public class New extends FormOperate {
}
