// Stands in for the androidx data binding runtime (androidx.databinding:databinding-runtime), which is not served here.
package androidx.databinding;

/**
 * Holds binding adapters that need an instance. The app's adapters are all static, so this type
 * only travels through the binding calls.
 */
public interface DataBindingComponent {
}
