// Stand-in for the host (not the real API): an option of a select custom field of the data file.
package standin.data;

import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.customfields.option.Option;

import java.util.ArrayList;
import java.util.List;

public class OptionData implements LazyLoadedOption {

    public Long id;
    public String value;
    public boolean disabled;
    public List<OptionData> children = new ArrayList<>();

    transient OptionData parent;

    @Override
    public Long getOptionId() {
        return id;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public Boolean getDisabled() {
        return disabled;
    }

    @Override
    public Option getParentOption() {
        return parent;
    }

    @Override
    public List<Option> getChildOptions() {
        return new ArrayList<>(children);
    }

    @Override
    public String toString() {
        return value;
    }
}
