/*
 * Creates an int array from three values, a mutable int array that it calls sort on, and a dynamic
 * string array that it calls add and remove on, printing each.
 */
import org.quanodor.DynamicObjectArray;
import org.quanodor.IntArray;
import org.quanodor.MutableIntArray;

public class Example {

	public static void main(String[] args) {
		IntArray numbers = IntArray.copyOf(1, 2, 3);
		System.out.println(numbers);

		MutableIntArray mutable = MutableIntArray.valueOf(3, 1, 2);
		mutable.sort();
		System.out.println(mutable);

		DynamicObjectArray<String> names = DynamicObjectArray.valueOf("a", "b");
		names.add("c");
		names.remove("a");
		System.out.println(names);
	}

}
