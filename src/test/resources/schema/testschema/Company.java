/*
 * Schema vertex for a company with a unique name and a size, whose staff are the WorksAt edges of
 * Person's jobs connection, read from the inverse side.
 */
package testschema;

import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.annotation.Connection;
import com.bt.platform.domain.model.graph.annotation.Property;
import com.bt.platform.domain.model.graph.annotation.SchemaClass;

import java.util.Set;

@SchemaClass
public interface Company extends Vertex {
	@Property(unique = true)
	String getName();

	void setName(String name);

	enum Size { SMALL, LARGE }

	@Property
	Size getSize();

	void setSize(Size size);

	@Connection(edgeSchemaClass = "WorksAt", toSchemaClass = "Person", inverse = true)
	Set<WorksAt> getStaff();
}
