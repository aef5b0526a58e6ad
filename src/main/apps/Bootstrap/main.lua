-- The Bootstrap app: what its pages share. Each page records what reaches it in "events".
events = {}

function record(name)
    events[#events + 1] = name
end
