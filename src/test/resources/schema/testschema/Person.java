/*
 * Defines the person vertex of the test schema. Annotations declare its properties, indices, self
 * relations and WorksAt connection, FACTORY builds instances, and the Stub class supplies the body
 * of the describe function.
 */
package testschema;

import com.bt.platform.domain.model.graph.ElementFactory;
import com.bt.platform.domain.model.graph.Vertex;
import com.bt.platform.domain.model.graph.annotation.CompositeIndex;
import com.bt.platform.domain.model.graph.annotation.CompositeIndices;
import com.bt.platform.domain.model.graph.annotation.Connection;
import com.bt.platform.domain.model.graph.annotation.Function;
import com.bt.platform.domain.model.graph.annotation.Property;
import com.bt.platform.domain.model.graph.annotation.Relation;
import com.bt.platform.domain.model.graph.annotation.SchemaClass;
import com.bt.platform.domain.model.graph.annotation.SchemaClassFactory;
import com.bt.platform.domain.model.graph.annotation.SchemaClassStub;

import java.util.List;
import java.util.Set;

/** Test schema: a person with friends (and their inverse) and jobs at companies. */
@SchemaClass
public interface Person extends Vertex {
	/** Creates a person named by the first argument. */
	@SchemaClassFactory
	ElementFactory FACTORY = (classDef, args) -> {
		Person person = (Person) ElementFactory.DEFAULT.create(classDef);
		// With no arguments, the person is created without a name, although the name is declared
		// mandatory.
		if (args.length > 0) {
			person.setName((String) args[0]);
		}
		return person;
	};

	@Property(unique = true, mandatory = true)
	String getName();

	void setName(String name);

	/**
	 * Age has a default of 18 and takes part in two composite indices: one that lists name and one
	 * named Person.byAge.
	 */
	@Property(defaultValue = "18")
	@CompositeIndices({ @CompositeIndex(properties = "name"), @CompositeIndex(name = "Person.byAge") })
	int getAge();

	void setAge(int age);

	@Relation(name = "friends", toSchemaClass = "Person", bidirection = true)
	List<Person> getFriends();

	/**
	 * Both methods name the relation friends, and the one marked inverse reads it from the other
	 * end. A person's friendOf therefore holds those who list them as a friend, and mentor and
	 * mentees pair up the same way.
	 */
	@Relation(name = "friends", toSchemaClass = "Person", inverse = true, bidirection = true)
	Set<Person> getFriendOf();

	@Relation(name = "mentor", toSchemaClass = "Person", bidirection = true)
	Person getMentor();

	@Relation(name = "mentor", toSchemaClass = "Person", inverse = true, bidirection = true)
	Set<Person> getMentees();

	@Connection(edgeSchemaClass = "WorksAt", toSchemaClass = "Company")
	Set<WorksAt> getJobs();

	@Function
	String describe();

	/** Its methods are copied into the generated class, so they use no invokedynamic (string +, lambdas). */
	@SchemaClassStub
	abstract class Stub implements Person {
		public String describe() {
			// For the name Alpha and age 30, the result is Alpha (30).
			return new StringBuilder(getName()).append(" (").append(getAge()).append(")").toString();
		}
	}
}
