/*
 * Edge of the test schema with one int property, since, linking Person jobs to Company staff.
 */
package testschema;

import com.bt.platform.domain.model.graph.Edge;
import com.bt.platform.domain.model.graph.annotation.Property;
import com.bt.platform.domain.model.graph.annotation.SchemaClass;

@SchemaClass
public interface WorksAt extends Edge {
	@Property
	int getSince();

	void setSince(int since);
}
